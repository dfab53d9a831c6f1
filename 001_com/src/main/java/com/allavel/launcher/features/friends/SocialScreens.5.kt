package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.Selector

// Card listing the upcoming play sessions with their join, RSVP and cancel controls,
// followed by the reminder and update-before-start settings.
@Composable
private fun SessionsCard(
    services: AppServices,
    extras: LauncherExtras,
    overview: FriendsOverview,
    modifier: Modifier = Modifier,
) {
    val language = services.settings.value.language
    // `now` is re-read every 15000 ms (15 s), so the upcoming list and each session's live state
    // only change on that tick, not at the exact start instant.
    val now = rememberTicker(15000L)
    val sessions = extras.playSessions
    val join = extras.joinCoordinator

    val scheduling = remember { mutableStateOf(false) }
    val ui = sessions.uiState.collectAsState()
    val settings by services.settings.collectAsState()

    Card(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Outlined.Event, null, Modifier.size(20.dp))
            Text(
                SocialStrings.sessionsTitle(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            // Scheduling stays disabled until the user has at least one friend.
            FilledTonalButton(
                enabled = overview.friends.isNotEmpty(),
                onClick = { scheduling.value = true }
            ) { scheduleButtonLabel() }
        }
        Text(
            SocialStrings.sessionsHint(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        ui.value.error?.let {
            Text(
                it.resolve(language),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        val upcoming = PlaySessionLogic.upcoming(ui.value.sessions ?: emptyList(), now)
        // A null session list means nothing has been loaded yet, so "no sessions" appears only
        // once a list exists and every entry has been filtered out.
        if (ui.value.sessions != null && upcoming.isEmpty()) {
            Text(
                SocialStrings.noSessions(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        for (session in upcoming) {
            // A session whose start cannot be read counts as starting at 0, so it always shows as
            // live.
            val startMs = PlaySessionLogic.startMs(session) ?: 0L
            val live = now >= startMs
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            session.title,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        val whenText = if (live) {
                            SocialStrings.sessionLive()
                        } else {
                            FriendDates.messageTime(session.startsAt, language)
                        }
                        val who = if (session.isHost) {
                            SocialStrings.youHost()
                        } else {
                            SocialStrings.hostedBy(session.host.name)
                        }
                        val game = session.game?.let { FriendsLogic.gameLabel(it) }
                        val gameLine = listOfNotNull(session.instance, game, session.server)
                            .joinToString(" · ")
                        // Blank parts are dropped so no empty segment or doubled separator
                        // appears; a session with no instance, game or server shows only time and
                        // host.
                        val details = listOf(whenText, who, gameLine)
                            .filter { it.isNotBlank() }
                            .joinToString(" · ")
                        Text(
                            details,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            SocialStrings.rsvpCounts(
                                session.counts.yes,
                                session.counts.maybe,
                                session.counts.pending
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    val target = PlaySessionLogic.target(session)
                    // Join needs a resolvable target and a started session, and is hidden for
                    // anyone who answered "no"; "maybe" and no answer still get it.
                    if (target != null && live && session.myRsvp != "no") {
                        AccentButton(
                            FriendsStrings.join(),
                            { join.pending.value = target },
                            icon = Icons.AutoMirrored.Outlined.Login
                        )
                    }
                }
                // Hosts get a cancel button instead of RSVP chips, since they do not answer their
                // own session.
                if (session.isHost) {
                    TextButton(
                        enabled = "cancel:${session.id}" !in ui.value.busy,
                        onClick = { sessions.cancel(session) }
                    ) { cancelButtonLabel() }
                } else {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // These values are compared with `myRsvp` for the selected state and sent
                        // as the answer, so they must match that field's strings exactly.
                        for ((value, label) in listOf(
                            "yes" to SocialStrings.rsvpYes,
                            "maybe" to SocialStrings.rsvpMaybe,
                            "no" to SocialStrings.rsvpNo
                        )) {
                            FilterChip(
                                enabled = "rsvp:${session.id}" !in ui.value.busy,
                                selected = session.myRsvp == value,
                                onClick = { sessions.rsvp(session, value) },
                                label = { rsvpChipLabel(label) }
                            )
                        }
                    }
                }
            }
        }

        // Reminder lead time and update-before-start settings.
        val reminderChoices = PlaySessionLogic.REMINDER_CHOICES
        Selector(
            label = SocialStrings.reminderLead(),
            options = reminderChoices,
            selected = settings.sessionReminderMinutes.takeIf { it in PlaySessionLogic.REMINDER_CHOICES }
                ?: 15,
            labelOf = { reminderChanged(language, it) },
            onSelected = { reminderSelected(services, it) },
            modifier = Modifier.fillMaxWidth()
        )
        SwitchRow(
            label = SocialStrings.updateBefore(),
            description = SocialStrings.updateBeforeHint(),
            checked = settings.sessionUpdateBeforeStart,
            onCheckedChange = { updateBeforeChanged(services, it) }
        )
    }

}
