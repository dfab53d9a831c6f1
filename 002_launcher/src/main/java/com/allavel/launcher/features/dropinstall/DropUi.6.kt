package com.allavel.launcher.features.dropinstall

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The modal. Analyzes the drop for the chosen target (instance or server) and installs
 * it with the user's choice. The decision logic lives in
 * [DropInstallService]/[ServerDropService]; this only collects it.
 */
@Composable
internal fun DropInstallDialog(context: FeatureContext, pending: PendingDrop, onDismiss: () -> Unit) {
    val services = context.services
    val insts by services.instances.state.collectAsState()
    val servers by services.hosting.local.servers.collectAsState()

    val fixed = pending.destination
    val server = (fixed as? DropDestination.ToServer)?.let { d -> servers.firstOrNull { it.id == d.serverId } }

    val preset = (fixed as? DropDestination.ToInstance)?.instanceId
    val selectedId = remember(pending) {
        // Keyed only on the drop, so a changing instance list never overrides the user's pick. The
        // default is the preset, else the most recently played instance; a missing lastPlayedAt
        // counts as 0.
        mutableStateOf(preset ?: insts.instances.maxByOrNull { it.lastPlayedAt ?: 0L }?.id ?: insts.instances.firstOrNull()?.id)
    }
    val selected = insts.instances.firstOrNull { it.id == selectedId.value }

    // Rerun whenever the drop, the chosen instance or the server changes. Resetting to Loading
    // first keeps the previous target's analysis from being shown or installed while the new one
    // runs.
    val loaded by produceState<Loaded>(initialValue = Loaded.Loading, pending, selectedId.value, server?.id) {
        value = Loaded.Loading
        value = try {
            when {
                // A server destination wins over any selected instance.
                server != null -> Loaded.Ready(ServerDropService.of(services).analyze(server, pending.paths))
                selected == null -> Loaded.Failed(UiText.of(DropInstallStrings.noInstances))
                else -> Loaded.Ready(services.dropInstall.analyze(selected, pending.paths))
            }
        } catch (e: Exception) {
            Loaded.Failed(e.toUiText())
        }
    }
    val analysis = (loaded as? Loaded.Ready)?.analysis
    val error = (loaded as? Loaded.Failed)?.error
    // Targets can only be picked when the drop came without a fixed destination.
    val installTargets = if (fixed == null) insts.instances else emptyList()

    DropInstallDialogContent(
        analysis = analysis,
        error = error,
        installTargets = installTargets,
        selected = selected,
        onSelectTarget = { selectedId.value = it.id },
        onDismiss = onDismiss,
        onInstall = { choice ->
            if (analysis != null) {
                try {
                    if (server != null) {
                        ServerDropService.of(services).install(server, analysis, choice)
                    } else if (selected != null) {
                        services.dropInstall.install(selected, analysis, choice)
                    }
                } catch (e: Exception) {
                    // Failures are reported through the notifier rather than the dialog, which
                    // closes either way.
                    services.notifier.error(e.toUiText())
                }
                onDismiss()
            }
        },
        onWithWorld = { item, world ->
            if (selected != null) services.dropInstall.withWorld(selected, item, world) else item
        },
    )
}
