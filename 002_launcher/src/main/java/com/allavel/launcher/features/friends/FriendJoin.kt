/*
 * Decides how to join a friend's game and shows the matching dialog. FriendJoinDialog watches the
 * instance list and shared-instance links, recomputes a JoinMatch from the target whenever any of
 * them change, and then takes one of two paths. On the by-game path it hands off to
 * GameJoinDialog, or to PlayWithGameDialog when there is no server address. Otherwise it shows a
 * dialog whose main button depends on the match kind. Actions close the dialog first, then run
 * work in the services scope so it outlives the dialog; a Modrinth install stays disabled until a
 * background pack check succeeds.
 */
package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.servers.join.GameJoinDialog
import com.allavel.launcher.features.servers.join.JoinRules
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.ui.ServerIcon
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InstanceChoiceRow
import com.allavel.launcher.ui.components.RadioCard
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Resolves a friend's [GameTarget] to something runnable here and offers the matching
 * action. Falls back to a plain join by game when nothing matches or the user asks for it.
 */
@Composable
fun FriendJoinDialog(context: FeatureContext, target: GameTarget, onDismiss: () -> Unit) {
    val services = context.services
    // Keyed on services, so the join service is built once per services object and not on every
    // recomposition.
    val join = remember(services) { FriendJoinService.of(services) }
    val instances by services.instances.state.collectAsState()
    val links by services.sharedInstances.links.collectAsState()
    // instances and links are only keys here, not arguments: they make the match recompute
    // whenever either flow emits.
    val match = remember(target, instances, links) { join.match(target) }
    // Set only by the pick-by-game button and never reset, so after one click this dialog stays on
    // the by-game path.
    var byGame by remember { mutableStateOf(false) }

    // The early return means nothing below is composed on the by-game path, so the match-specific
    // UI never sees a ByGame match.
    if (match is JoinMatch.ByGame || byGame) {
        // A missing address, or one that parse turns into null, leads to PlayWithGameDialog
        // instead of a direct server join.
        val address = target.address?.let { ServerAddress.parse(it) }
        if (address != null) {
            GameJoinDialog(
                context,
                JoinTarget(target.name, address, FriendJoinRules.requirement(target.game)),
                onDismiss,
            )
        } else {
            PlayWithGameDialog(context, target, onDismiss)
        }
        return
    }

    // Checks the Modrinth pack up front; cancellation is never swallowed into a failure.
    val verified by produceState<Result<VerifiedPack>?>(null, match) {
        // Rethrowing CancellationException lets the restart or the dialog leaving composition
        // cancel the check, instead of storing a failed Result that would show an error banner.
        value = (match as? JoinMatch.InstallModrinth)?.let { m ->
            runCatching { join.verify(m) }.onFailure { if (it is CancellationException) throw it }
        }
    }

    /** Closes the dialog and runs [block] in the app scope, reporting failures to the notifier. */
    fun launch(block: suspend () -> Unit) {
        // Dismissing first closes the dialog before the work starts. The work runs in
        // services.scope, not a composition scope, so it is not cancelled when the dialog leaves
        // composition.
        onDismiss()
        services.scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation of the app scope must propagate and not be shown to the user as an
                // error.
                throw e
            } catch (e: Throwable) {
                // Any other failure inside block becomes a notifier error, because the dialog that
                // could have shown it is already gone.
                services.notifier.error(e.toUiText())
            }
        }
    }

    // The third argument is the button row. The trailing lambda is the dialog body.
    LargeDialog(SocialStrings.joinTitle(target.name), onDismiss, {
        TextButton(onClick = onDismiss) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) }
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { byGame = true }) { Text(SocialStrings.pickByGame()) }
        Spacer(Modifier.width(8.dp))
        when (match) {
            is JoinMatch.Existing -> AccentButton(
                FriendsStrings.join(),
                { launch { join.joinExisting(context.shell, target) } },
                icon = Icons.AutoMirrored.Outlined.Login,
            )
            is JoinMatch.InstallModrinth -> {
                // The use-older button appears only when the match carries an older instance; it
                // goes through launch, so its failures reach the notifier.
                match.older?.let { older ->
                    TextButton(onClick = { launch { join.joinOlder(context.shell, target, older) } }) {
                        Text(SocialStrings.useOlder(older.name))
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // Enabled only once verification returned success: disabled while verified is null
                // (checking) and after a failed check.
                AccentButton(
                    SocialStrings.installAndJoin(),
                    {
                        // Unlike the other actions, this click calls installAndJoin directly
                        // rather than through launch. It therefore runs on the click handler,
                        // cannot be a suspend call, and gets no notifier wrapping here.
                        onDismiss()
                        join.installAndJoin(context.shell, target, match)
                    },
                    icon = Icons.Outlined.Inventory2,
                    enabled = verified?.isSuccess ?: false,
                )
            }
            is JoinMatch.JoinShared -> AccentButton(
                SocialStrings.setUpAndJoin(),
                {
                    // Called directly like installAndJoin, with the shared code from the match,
                    // not through the launch helper.
                    onDismiss()
                    join.joinSharedAndPlay(context.shell, target, match.code)
                },
                icon = Icons.Outlined.Group,
            )
            // Left empty because the early return already handled ByGame.
            JoinMatch.ByGame -> {}
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            IconNote(
                Icons.Outlined.Info,
                SocialStrings.gameNeeded((target.instance?.let { "$it \u00b7 " } ?: "") + FriendsLogic.gameLabel(target.game)),
                muted = true,
            )
            when (match) {
                is JoinMatch.Existing -> {
                    // Chooses a string function by match reason, then calls it with the matched
                    // instance's name.
                    val why = when (match.reason) {
                        MatchReason.SHARED -> SocialStrings.matchShared
                        MatchReason.MODPACK -> SocialStrings.matchModpack
                        MatchReason.NAME -> SocialStrings.matchName
                    }
                    IconNote(Icons.Outlined.Inventory2, why(match.instance.name), muted = true)
                }
                is JoinMatch.InstallModrinth -> {
                    // Copied to a local so the null check and fold act on one snapshot of the
                    // delegated state.
                    val v = verified
                    if (v == null) {
                        Text(
                            SocialStrings.checkingPack(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        v.fold(
                            onSuccess = { pack ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    ServerIcon(pack.iconUrl, 48.dp)
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        Text(pack.title, style = MaterialTheme.typography.titleMedium)
                                        // Blank version and null author are dropped before
                                        // joining. Version "1.2" with an author gives "1.2 ·
                                        // packBy(author)"; with neither, the line is empty.
                                        Text(
                                            listOfNotNull(
                                                pack.versionNumber.ifBlank { null },
                                                pack.author?.let { SocialStrings.packBy(it) },
                                            ).joinToString(" \u00b7 "),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                                IconNote(Icons.Outlined.Inventory2, SocialStrings.installNote(pack.title), muted = true)
                            },
                            onFailure = { e ->
                                ErrorBanner(e.toUiText().text())
                            },
                        )
                    }
                }
                is JoinMatch.JoinShared -> IconNote(
                    Icons.Outlined.Group,
                    SocialStrings.sharedNote(target.name),
                    muted = true,
                )
                JoinMatch.ByGame -> {}
            }
            // Shown for every non-by-game match, reminding the user that a server connection
            // follows.
            if (target.address != null) {
                Text(
                    SocialStrings.thenConnects(target.address),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Lets the user pick a compatible local instance, or create a new one, for the friend's game. */
@Composable
private fun PlayWithGameDialog(context: FeatureContext, target: GameTarget, onDismiss: () -> Unit) {
    val services = context.services
    val instances by services.instances.state.collectAsState()
    // The requirement comes from the friend's game and is remembered per target.
    val requirement = remember(target) { FriendJoinRules.requirement(target.game) }
    val compatible = remember(instances, requirement) {
        // Filters the current instances against the requirement and its version list; recomputed
        // when the instance list changes.
        JoinRules.compatible(instances.instances, requirement, requirement.versions)
    }
    var chosen by remember { mutableStateOf<String?>(null) }
    var createNew by remember { mutableStateOf(false) }
    // null means a new instance will be created.
    val picked = if (createNew) null else chosen ?: compatible.firstOrNull()?.id
    // The loader a new instance would use; only its display name is shown here.
    val loader = JoinRules.newInstanceLoader(requirement)

    LargeDialog(SocialStrings.playTitle(target.name), onDismiss, {
        TextButton(onClick = onDismiss) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) }
        Spacer(Modifier.width(8.dp))
        AccentButton(
            SocialStrings.playNow(),
            {
                onDismiss()
                // Runs in the services scope after the dialog closes; unlike FriendJoinDialog's
                // launch helper, there is no catch here to route failures to the notifier.
                services.scope.launch {
                    // picked is read at click time, so null here means playWithGame gets no
                    // instance id to reuse.
                    playWithGame(picked, services, target, requirement, context)
                }
            },
            icon = Icons.AutoMirrored.Outlined.Login,
        )
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            IconNote(
                Icons.Outlined.Info,
                SocialStrings.gameNeeded(FriendsLogic.gameLabel(target.game)),
                muted = true,
            )
            compatible.forEach { instance ->
                InstanceChoiceRow(instance, picked == instance.id, {
                    chosen = instance.id
                    // Clearing createNew lets picked follow chosen again after the create-new card
                    // was selected.
                    createNew = false
                })
            }
            // Selected whenever picked is null, which includes the case with no compatible
            // instances and no user choice.
            RadioCard(picked == null, { createNew = true }) {
                Icon(
                    Icons.Outlined.AddCircleOutline,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    SocialStrings.createFor(target.game.mcVersion, loader.displayName),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}
