/*
 * Routes a server listing into the matching join dialog and renders the Modrinth modpack variant
 * itself. JoinDialog checks for an address and then branches on the listing's requirement. The
 * game branch reads the servers module's ping map to pass a live version name on.
 * ModpackJoinDialog combines three observed sources to choose its footer buttons and body notes:
 * the instance state, the install task stored under the listing's install key, and a Modrinth
 * version number fetched asynchronously. Button callbacks hand the work to the module or launch it
 * on the services scope, so the dialog holds no install state of its own.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.PingState
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.join.GameJoinDialog
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The join flow's entry point for a listing. Dismisses right away when the listing has no address.
 * Picks by the listing's [JoinRequirement]: a game requirement gets [GameJoinDialog] (with the live
 * version from the module's pings for favorites), a Modrinth modpack gets the install→join dialog,
 * and an unsupported requirement just dismisses.
 */
@Composable
internal fun JoinDialog(context: FeatureContext, listing: ServerListing, onDismiss: () -> Unit) {
    val address = listing.address
    // Without an address there is nothing to join, so the caller is asked to dismiss and no dialog
    // is composed.
    if (address == null) {
        onDismiss()
        return
    }
    when (val requirement = listing.requirement) {
        is JoinRequirement.Modpack -> ModpackJoinDialog(
            context = context,
            listing = listing,
            requirement = requirement,
            address = address,
            onDismiss = onDismiss,
        )
        is JoinRequirement.Game -> {
            val services = context.services
            // Keyed on services, so ServersModule.of runs again only when the services object
            // changes.
            val module = remember(services) { ServersModule.of(services) }
            // Collecting the whole ping map recomposes this branch whenever any server's ping
            // state changes, not only this server's.
            val pings by module.pings.state.collectAsState()
            // Live Minecraft version from the module's ping of this server; only used for favorites.
            val liveVersion = if (listing.source == ServerSource.FAVORITE)
                (pings[module.pings.key(address)] as? PingState.Online)?.status?.versionName
            else null
            // liveVersionName is null for listings that are not favorites and for any ping state
            // other than PingState.Online, such as no entry yet for this key.
            GameJoinDialog(
                context = context,
                target = JoinTarget(name = listing.name, address = address, requirement = requirement),
                onDismiss = onDismiss,
                liveVersionName = liveVersion,
            )
        }
        is JoinRequirement.Unsupported -> onDismiss()
    }
}

/**
 * The Modrinth-modpack join: show pack identity (icon + name for the requested version), install it
 * if it isn't already, then join. Install+join is delegated to the module (installModpackAndJoin);
 * while that task runs, the footer offers cancelling it. The pack version's name is resolved
 * (falling back to the raw id on failure).
 */
@Composable
private fun ModpackJoinDialog(
    context: FeatureContext,
    listing: ServerListing,
    requirement: JoinRequirement.Modpack,
    address: ServerAddress,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val module = remember(services) { ServersModule.of(services) }
    // Recompose on installed-instance changes so the already-installed state flips.
    val files by services.instances.state.collectAsState()
    // install.value is non-null while a task exists under this listing's install key. That value
    // alone switches the footer to cancel/close and shows the progress bar.
    val install = services.tasks.rememberTask(ServersModule.installKey(listing.key))
    val running = install.value
    // Recomputed only when the observed instance state changes. A null result means no matching
    // instance, which selects install-and-join instead of join.
    val installed = remember(files) { module.installedModpackInstance(requirement) }
    // Resolve the requested pack version's human name; fall back to the id while loading / on error.
    val versionName by produceState<String?>(null, requirement.versionId) {
        // runCatching turns any failure of the Modrinth lookup into null, so the body keeps
        // showing the raw versionId. The fetch restarts whenever versionId changes.
        value = runCatching { services.modrinth.version(requirement.versionId).versionNumber }
            .getOrNull()
    }

    LargeDialog(
        title = ServersStrings.joinTitle(listing.name),
        onDismiss = onDismiss,
        footer = {
            if (running != null) {
                // Cancel goes through the module by listing key, while Close only calls onDismiss
                // and does not call cancelInstall.
                TextButton(onClick = { module.cancelInstall(listing.key) }) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDismiss) { Text(com.allavel.launcher.i18n.CommonStrings.close()) }
            } else {
                // No task is running here, so Cancel has nothing to stop and just dismisses.
                TextButton(onClick = onDismiss) { Text(com.allavel.launcher.i18n.CommonStrings.cancel()) }
                if (installed != null) {
                    Spacer(Modifier.width(8.dp))
                    // Even when a matching instance exists, this offers installModpackAndJoin
                    // again instead of reusing that instance.
                    TextButton(onClick = {
                        module.installModpackAndJoin(context.shell, listing, requirement, address)
                    }) { Text(ServersStrings.installInstead()) }
                    Spacer(Modifier.width(8.dp))
                    // The dialog is dismissed first, then the join runs on services.scope, so it
                    // continues after this composable leaves. Any exception from join is caught
                    // and reported through the notifier rather than thrown from the launched
                    // coroutine.
                    AccentButton(
                        ServersStrings.joinAction(),
                        onClick = {
                            onDismiss()
                            services.scope.launch {
                                val failure = runCatching {
                                    module.join.join(context.shell, installed, listing.name, address)
                                }.exceptionOrNull()
                                if (failure != null) services.notifier.error(failure.toUiText())
                            }
                        },
                        icon = Icons.AutoMirrored.Outlined.Login,
                    )
                } else {
                    Spacer(Modifier.width(8.dp))
                    // With no installed instance, the only accent action is install-and-join. Its
                    // progress appears here only through the task state read from rememberTask
                    // above.
                    AccentButton(
                        ServersStrings.installAndJoin(),
                        onClick = { module.installModpackAndJoin(context.shell, listing, requirement, address) },
                        icon = Icons.Outlined.Inventory2,
                    )
                }
            }
        },
    ) {
        // The body shows pack identity first, then one note chosen by the same installed check as
        // the footer, then progress if a task is running.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ServerIcon(url = requirement.iconUrl, size = 56.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(requirement.projectName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        ServersStrings.modpackNamed(versionName ?: requirement.versionId),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (installed != null) {
                // When installed, the note names the local instance rather than the requested
                // project and version.
                IconNote(Icons.Outlined.Inventory2, ServersStrings.modpackInstalledNote(installed.name), Modifier, true)
            } else {
                IconNote(
                    Icons.Outlined.Info,
                    ServersStrings.modpackNote(requirement.projectName, versionName ?: requirement.versionId),
                    Modifier,
                    true,
                )
            }
            if (running != null) {
                // A null stage renders as an empty label, and fraction is passed through
                // unchanged.
                LabeledProgress(
                    label = running.stage?.text().orEmpty(),
                    fraction = running.fraction,
                )
            }
        }
    }
}
