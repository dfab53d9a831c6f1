package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.TooltipIconButton

@Composable
private fun ColumnScope.partyCardBody(
    party: Party?, parties: PartyService, me: String, services: AppServices, ui: State<PartyUiState>,
    lang: Language, overview: FriendsOverview, settings: State<LauncherSettings>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Groups, null, Modifier.size(20.dp))
        Text(
            SocialStrings.partyTitle(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
    }
    Text(
        SocialStrings.partyHint(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // The error is resolved in the current language each time this recomposes.
    ui.value.error?.let { err ->
        Text(
            err.resolve(lang),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Pending invites — shown even with no party yet.
    ui.value.state?.invites?.forEach { invite ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                SocialStrings.partyOf(invite.from.name, invite.memberCount),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Each action is disabled through its own busy key, such as "accept:<partyId>", so a
            // pending request blocks only that button. Accepting one invite leaves the other
            // invites and the decline button usable.
            AccentButton(
                SocialStrings.joinParty(),
                enabled = "accept:${invite.partyId}" !in ui.value.busy,
                onClick = { parties.accept(invite) },
            )
            TextButton(
                enabled = "decline:${invite.partyId}" !in ui.value.busy,
                onClick = { parties.decline(invite) },
            ) { Text(SocialStrings.declineParty()) }
        }
    }
    if (party == null) {
        FilledTonalButton(
            enabled = "create" !in ui.value.busy,
            onClick = { parties.create() },
        ) {
            Text(SocialStrings.createParty())
        }
        // With no party, only the header, any error, pending invites and the create button are
        // shown. Everything below assumes a non-null party.
        return
    }
    val amLeader = party.leaderId == me

    // Confirmed members; the leader manages membership.
    party.members.forEach { m ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Show skin + local nickname when we know the member from the
            // friend list (or when it is ourselves); fall back to their name.
            val friend = overview.friends.firstOrNull { it.userId == m.userId }
            // The friend list never contains ourselves, so our own avatar falls back to
            // overview.me. Members who are neither friends nor ourselves get a null uuid.
            val uuid = friend?.mcUuid ?: if (m.userId == me) overview.me.mcUuid else null
            FriendAvatar(m.name, uuid, 28.dp)
            // A friend's local display name wins over the name the party reports.
            Text(
                friend?.let(FriendsLogic::displayName) ?: m.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (m.userId == party.leaderId) {
                Icon(
                    Icons.Outlined.Star,
                    contentDescription = SocialStrings.leader(),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Only the leader sees remove buttons, and never on their own row. The leader leaves
            // or disbands instead.
            if (amLeader && m.userId != me) {
                TooltipIconButton(
                    Icons.Outlined.PersonRemove,
                    SocialStrings.removeFromParty(m.name),
                    enabled = "remove:${m.userId}" !in ui.value.busy,
                    onClick = { parties.remove(m.userId) },
                )
            }
        }
    }
    // Invited but not yet confirmed.
    party.invited.forEach { u ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${u.name} · ${SocialStrings.invitedWaiting()}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Non-leaders see pending invitees as read-only rows.
            if (amLeader) {
                TextButton(
                    enabled = "cancel:${u.userId}" !in ui.value.busy,
                    onClick = { parties.cancelInvite(u.userId) },
                ) { Text(SocialStrings.cancelInvite()) }
            }
        }
    }
    // What was last launched: "instance · game · server/world".
    party.launch?.let { l ->
        val where = l.address ?: l.world ?: ""
        Text(
            SocialStrings.lastLaunch(
                listOfNotNull(l.instance, FriendsLogic.gameLabel(l.game), where.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leave button is hidden when the party has a single member.
        if (party.members.size > 1) {
            OutlinedButton(
                enabled = "leave" !in ui.value.busy,
                onClick = { parties.leave() },
            ) { Text(SocialStrings.leaveParty()) }
        }
        // Only the leader sees disband. The button is keyed on "disband" separately from "leave",
        // so the two can be pending independently.
        if (amLeader) {
            TextButton(
                enabled = "disband" !in ui.value.busy,
                onClick = { parties.disband() },
            ) {
                Icon(Icons.Outlined.PlayCircle, null, Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp))
                Text(SocialStrings.disbandParty())
            }
        }
    }

    // Per-instance party options: launch-on-play (leader) or follow (members).
    if (amLeader) {
        // Settings are updated before resync is requested, in both branches. The leader controls
        // launch-on-play, and every other member gets the follow toggle instead.
        SwitchRow(
            SocialStrings.launchOnPlay(),
            SocialStrings.launchOnPlayHint(),
            checked = settings.value.partyLaunchOnPlay,
            onChange = { v ->
                services.settings.update { it.copy(partyLaunchOnPlay = v) }
                services.friends.resync()
            },
        )
    } else {
        SwitchRow(
            SocialStrings.followLaunches(),
            SocialStrings.followLaunchesHint(),
            checked = settings.value.partyFollowLaunches,
            onChange = { v ->
                services.settings.update { it.copy(partyFollowLaunches = v) }
                services.friends.resync()
            },
        )
    }
}
