/*
 * Builds the world-server feature on the app services and shows a dialog that turns a world into a
 * local server or uploads a world, or the whole instance, to a cloud server. The dialog keeps the
 * target, server name, EULA consent and replace choice in remembered state, and loads the cloud
 * server list only while the cloud target is selected. The footer button runs the work as a
 * background task through the task service, passing progress reports through, and then closes the
 * dialog at once. The actual export goes through `WorldServers.toLocal` or `toCloud`.
 */
package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.serverpacks.ServerPackService
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.RadioCard
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext

val AppServices.worldServers: WorldServers
    get() = feature(WorldServers::class) {
        // Local hosting and cloud transfers are passed as lambdas, so they are read from `hosting`
        // when `WorldServers` calls them rather than when it is built. The game-dir lookup and a
        // "world-servers" folder under the temp path are also handed in.
        val packs = ServerPackService.of(this)
        WorldServers(
            packs.builder,
            { hosting.local },
            { hosting.cloudTransfers },
            instances::gameDir,
            paths.tmp.resolve("world-servers"),
        )
    }

/**
 * Starts a world as a local server or uploads it to a cloud server. Without a [worldFolder] the
 * whole instance is pushed to a cloud server, which is then the only target offered.
 */
@Composable
fun WorldServerDialog(context: FeatureContext, instance: Instance, worldFolder: String?, worldName: String?, onDismiss: () -> Unit) {
    val services = context.services
    // Without a world folder the radio cards are hidden, so the target stays CLOUD for the whole
    // dialog.
    var target by remember { mutableStateOf(if (worldFolder == null) WorldServerTarget.CLOUD else WorldServerTarget.LOCAL) }
    // The 48-character limit matches the one applied when the name is edited in the text field.
    var name by remember { mutableStateOf((worldName ?: instance.name).take(48)) }
    var eula by remember { mutableStateOf(false) }
    var replaceWorld by remember { mutableStateOf(false) }

    // Keyed on `target`, so the fetch runs again each time the cloud target is chosen. A failed
    // fetch becomes an empty list and shows the "no cloud servers" text. While LOCAL is selected
    // the previous value is kept, and the initial null shows a spinner.
    val cloudServers by produceState<List<CloudServer>?>(null, target) {
        value = if (target == WorldServerTarget.CLOUD) runCatching { services.hosting.cloud.servers() }.getOrDefault(emptyList()) else value
    }
    var cloud by remember { mutableStateOf<CloudServer?>(null) }
    // Until the user picks a server, the first listed one is used. For example, with servers [A,
    // B] and no selection, A is chosen.
    val chosenCloud = cloud ?: cloudServers?.firstOrNull()
    // Computed once per dialog from the machine's total memory.
    val memory = remember { LocalServerManager.recommendedMemoryMb(DesktopIntegration.totalMemoryMb()) }

    val title = if (worldFolder == null) WorldServerStrings.pushTitle(instance.name) else WorldServerStrings.dialogTitle(worldName ?: worldFolder)
    // LOCAL needs the EULA accepted and a non-blank name. CLOUD needs a selected server whose
    // state is "offline" or "stopped".
    val canStart = when (target) {
        WorldServerTarget.LOCAL -> eula && name.isNotBlank()
        WorldServerTarget.CLOUD -> chosenCloud != null && chosenCloud.isStopped()
    }

    LargeDialog(
        title,
        onDismiss,
        footer = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
            Spacer(Modifier.width(8.dp))
            AccentButton(
                text = if (target == WorldServerTarget.LOCAL) WorldServerStrings.start() else WorldServerStrings.upload(),
                enabled = canStart,
                onClick = remember(services, instance, worldFolder, worldName, chosenCloud, onDismiss) {
                    // `target`, `name`, `eula` and `replaceWorld` are local delegated states, so
                    // the lambda reads their current values when clicked even though they are not
                    // `remember` keys.
                    start@{
                        val ws = services.worldServers
                        when (target) {
                            // LOCAL can only be selected when `worldFolder` is non-null, which is
                            // what the `!!` uses below rely on.
                            WorldServerTarget.LOCAL -> services.tasks.launch(
                                key = "world-server:${instance.id}:$worldFolder",
                                group = "export",
                                title = UiText.of(WorldServerStrings.taskLocal, worldName ?: worldFolder!!),
                            ) { progress ->
                                val server = ws.toLocal(instance, worldFolder!!, name.trim(), memory, eula) { f, label -> progress.report(f, label) }
                                TaskDone(UiText.of(WorldServerStrings.doneLocal, server.name))
                            }
                            // A null `worldFolder` passed to `toCloud` means the whole instance is
                            // pushed, and `replaceWorld` stays false because its checkbox is
                            // hidden.
                            WorldServerTarget.CLOUD -> {
                                // Without a chosen cloud server the dialog stays open.
                                val server = chosenCloud ?: return@start
                                // The task key combines the instance id with the cloud server's
                                // API id.
                                services.tasks.launch(
                                    key = "cloud-push:${instance.id}:${server.apiId}",
                                    group = "export",
                                    title = UiText.of(WorldServerStrings.taskCloud, instance.name),
                                ) { progress ->
                                    ws.toCloud(instance, server.identifier, worldFolder, replaceWorld) { f, label -> progress.report(f, label) }
                                    TaskDone(UiText.of(WorldServerStrings.doneCloud, server.name))
                                }
                            }
                        }
                        // Runs right after the task is launched, so the dialog closes while the
                        // export continues in the background. It is skipped only by the early
                        // return above.
                        onDismiss()
                    }
                },
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            IconNote(Icons.Outlined.Info, WorldServerStrings.stopGameFirst())
            // Choosing between local and cloud only makes sense for a single world, so
            // whole-instance pushes show a hint instead.
            if (worldFolder != null) {
                RadioCard(target == WorldServerTarget.LOCAL, { target = WorldServerTarget.LOCAL }) { Text(WorldServerStrings.localServer()) }
                RadioCard(target == WorldServerTarget.CLOUD, { target = WorldServerTarget.CLOUD }) { Text(WorldServerStrings.cloudServer()) }
            } else {
                Text(WorldServerStrings.pushHint(), style = MaterialTheme.typography.bodyMedium)
            }
            when (target) {
                WorldServerTarget.LOCAL -> {
                    OutlinedTextField(value = name, onValueChange = { name = it.take(48) }, label = { Text(WorldServerStrings.serverName()) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Text(HostingStrings.eulaBody(), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { DesktopIntegration.openUrl("https://aka.ms/MinecraftEULA") }) { Text(HostingStrings.readEula()) }
                    CheckRow(eula, HostingStrings.eulaCheckbox(), onChange = { eula = it })
                }
                // A null list means the fetch is still running. An empty list means none were
                // found or the fetch failed.
                WorldServerTarget.CLOUD -> when (val servers = cloudServers) {
                    null -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    else -> if (servers.isEmpty()) {
                        Text(WorldServerStrings.noCloudServers(), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // Picking an entry stores it in `cloud`, which replaces the first-server
                        // fallback.
                        Selector(WorldServerStrings.cloudServer(), servers, chosenCloud, modifier = Modifier.fillMaxWidth(), itemLabel = { it.name }, onSelected = { cloud = it })
                        // Shows the cloud server's software next to this pack's loader and version.
                        chosenCloud?.software?.let { software ->
                            val packLabel = listOfNotNull(instance.loader.displayName, instance.minecraftVersion).joinToString(" ")
                            // The label joins only the parts that are non-null, so a missing
                            // loader name or version is left out.
                            IconNote(Icons.Outlined.Info, WorldServerStrings.cloudSoftware(software, packLabel))
                        }
                        // Explains why the upload button is disabled while the chosen server is
                        // not stopped.
                        if (chosenCloud?.isStopped() == false) IconNote(Icons.Outlined.Info, PanelStrings.serverRunning())
                        // Replacing the world only applies to a single-world upload.
                        if (worldFolder != null) {
                            CheckRow(replaceWorld, WorldServerStrings.replaceWorld(), onChange = { replaceWorld = it })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any other state string counts as running and blocks the cloud upload.
 */
private fun CloudServer.isStopped() = state == "offline" || state == "stopped"
