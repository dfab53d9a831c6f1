/*
 * Shows a dialog that plans, builds and optionally hosts a server pack for one instance. A
 * LaunchedEffect loads the plan and seeds the mod selection, the checkboxes and radio rows edit
 * local state, and the confirm button asks for a destination and starts a background build through
 * the pack service. Build progress comes from the task registry under the instance's build key,
 * and the finished result comes from the service's results map keyed by instance id. Once a result
 * is shown, the host button starts a second task whose callback stores the server id, which turns
 * the button into an open-server link.
 */
package com.allavel.launcher.features.serverpacks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.hosting.local.LocalServerDestination
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.packauthor.PackAuthorStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Build a server pack for [instance]: pick the mods to include and the
 * output (folder or .zip). The build runs as a background task, and on
 * success the built pack can be hosted straight away as a local server.
 */
@Composable
fun ServerPackDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    // The service is created once per composition, so the results state and the started tasks come
    // from the same instance across recompositions.
    val packs = remember { ServerPackService.of(services) }

    var plan by remember { mutableStateOf<ServerPackPlan?>(null) }
    var planError by remember { mutableStateOf<UiText?>(null) }
    val selected = remember { mutableStateListOf<String>() } // paths of the mods to include
    var includeConfigs by remember { mutableStateOf(true) }
    /** `false` = a folder, `true` = a single .zip archive. */
    var zip by remember { mutableStateOf(false) }
    // EULA acceptance is used twice: it goes into the build request, and it is required before the
    // host button is enabled.
    var acceptEula by remember { mutableStateOf(false) }
    // Starts as the instance name. It is trimmed when hosting, and a blank value keeps the host
    // button disabled.
    var hostName by remember { mutableStateOf(instance.name) }
    /** Set once the built pack has been handed to a local server, so the
     * button becomes an "open it" link instead of hosting twice. */
    var hostedId by remember { mutableStateOf<String?>(null) }

    val results by packs.results.collectAsState()
    // Read from the service's state rather than local state, so a result stored for this instance
    // id is shown even if this dialog did not start the build.
    val result = results[instance.id]
    // The code treats a non-null task as a build in progress: it shows the progress bar, disables
    // the confirm button and hides the result section.
    val building by services.tasks.rememberTask(ServerPackService.buildKey(instance.id))
    val hosting by services.tasks.rememberTask(ServerPackService.hostKey(instance.id))
    // Computed once from total system memory and passed to both the build request and the host
    // call.
    val memory = remember { LocalServerManager.recommendedMemoryMb(DesktopIntegration.totalMemoryMb()) }

    // Pre-select the mods the plan marks as selected by default.
    LaunchedEffect(instance.id) {
        // Keyed on instance.id, so the plan reloads if the instance changes. Any exception from
        // planning is caught and shown as planError instead of crashing the dialog.
        runCatching { packs.plan(instance) }
            .onSuccess {
                plan = it
                // Clearing first keeps a reload from leaving behind paths of mods that are no
                // longer in the plan.
                selected.clear()
                // For example, mods A (selected by default) and B (not selected by default) leave
                // selected holding only A's path.
                selected += it.mods.filter { mod -> mod.selectedByDefault }.map { mod -> mod.path }
            }
            .onFailure { planError = it.toUiText() }
    }

    val pickFolder = ServerPackStrings.pickFolder()
    val saveZip = ServerPackStrings.saveZip()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ServerPackStrings.title()) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 380.dp, max = 520.dp)
                    .heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(ServerPackStrings.intro(), style = MaterialTheme.typography.bodyMedium)
                // A local copy lets the when branches smart-cast the delegated state to non-null.
                val p = plan
                // Branch order matters: an error hides everything else, then a null plan shows
                // loading, then an empty mod list shows a note instead of rows.
                when {
                    planError != null ->
                        Text(planError!!.text(), color = MaterialTheme.colorScheme.error)
                    p == null ->
                        Text(ServerPackStrings.loading(), style = MaterialTheme.typography.bodySmall)
                    p.mods.isEmpty() ->
                        IconNote(Icons.Outlined.Info, ServerPackStrings.noMods())
                    else -> {
                        // A lookup error is shown as a note, but the mods are still listed with
                        // whatever sides were determined.
                        p.lookupError?.let {
                            IconNote(Icons.Outlined.Info, ServerPackStrings.lookupFailed(it))
                        }
                        p.mods.forEach { mod ->
                            val reason = when (mod.reason) {
                                SideReason.MODRINTH -> ServerPackStrings.reasonModrinth()
                                SideReason.JAR_METADATA -> ServerPackStrings.reasonJar()
                                SideReason.KNOWN_CLIENT_ONLY -> ServerPackStrings.reasonKnown()
                                SideReason.AUTHOR -> PackAuthorStrings.reasonAuthor()
                                // The empty string is never displayed, because an UNKNOWN reason
                                // picks the serverUnknown label below before the reason is used.
                                SideReason.UNKNOWN -> ""
                            }
                            CheckRow(
                                checked = mod.path in selected,
                                value = "${mod.name} · " + when {
                                    mod.reason == SideReason.UNKNOWN -> ServerPackStrings.serverUnknown()
                                    mod.side == ModSide.CLIENT_ONLY ->
                                        ServerPackStrings.clientOnly(reason)
                                    else -> ServerPackStrings.server(reason)
                                },
                                onCheckedChange = { checked ->
                                    if (checked) selected += mod.path else selected -= mod.path
                                },
                            )
                        }
                    }
                }
                HorizontalDivider()
                CheckRow(checked = includeConfigs, value = ServerPackStrings.includeConfigs(),
                    onCheckedChange = { includeConfigs = it })
                // The two radio rows share the zip flag, so exactly one output form is selected at
                // any time.
                RadioRow(selected = !zip, value = ServerPackStrings.outputFolder(), onSelected = { zip = false })
                RadioRow(selected = zip, value = ServerPackStrings.outputZip(), onSelected = { zip = true })
                OutlinedButton(onClick = { DesktopIntegration.openUrl("https://aka.ms/MinecraftEULA") }) {
                    Text(ServerPackStrings.readEula())
                }
                // The whole row handles the toggle and the Checkbox has no handler of its own, so
                // one click flips acceptEula once.
                Row(modifier = Modifier.fillMaxWidth().toggleable(
                    value = acceptEula, role = Role.Checkbox, onValueChange = { acceptEula = it },
                ), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = acceptEula, onCheckedChange = null)
                    Text(ServerPackStrings.eula(), style = MaterialTheme.typography.titleSmall)
                }
                IconNote(Icons.Outlined.Info, ServerPackStrings.eulaNote())
                // Falls back to a generic building label when the task reports no stage.
                building?.let { task ->
                    LabeledProgress(task.stage?.text() ?: ServerPackStrings.building(), task.fraction)
                }
                // Starting a rebuild hides the previous result and its host controls until the new
                // build finishes.
                if (result != null && building == null) {
                    HorizontalDivider()
                    Text(
                        ServerPackStrings.built(result.output.fileName.toString(), result.mods),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(ServerPackStrings.hostTitle(), style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = hostName,
                        onValueChange = { hostName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(ServerPackStrings.hostName()) },
                        singleLine = true,
                    )
                    if (!acceptEula) IconNote(Icons.Outlined.Info, ServerPackStrings.hostNeedsEula())
                    hosting?.let { task ->
                        LabeledProgress(
                            task.stage?.text() ?: ServerPackStrings.hostingStage(),
                            task.fraction,
                        )
                    }
                    // A local copy lets the navigation lambda capture a non-null id.
                    val localId = hostedId
                    if (localId != null) {
                        // Already handed to a local server: offer to open it.
                        TextButton(onClick = {
                            onDismiss()
                            context.navigator.push(LocalServerDestination(localId))
                        }) { Text(ServerPackStrings.openServer()) }
                    } else {
                        // Disabled while a host task is running, which prevents starting a second
                        // host for the same result. The callback stores the new server's id, which
                        // swaps this button for the open link.
                        OutlinedButton(
                            enabled = (acceptEula && hostName.isNotBlank()) && hosting == null,
                            onClick = {
                                packs.startHost(services.tasks, instance.id, result,
                                    hostName.trim(), memory, acceptEula) { hostedId = it.id }
                            },
                        ) { Text(ServerPackStrings.host()) }
                    }
                }
            }
        },
        confirmButton = {
            val current = plan
            TextButton(
                enabled = current != null && building == null,
                onClick = {
                    val base = Regex("[^A-Za-z0-9._ -]+").replace(instance.name, "").trim()
                        .ifBlank { "server" }
                    val output = if (!zip) {
                        // Cancelling the picker returns null, which returns from the click handler
                        // so no build starts.
                        val parent = FilePickers.openFolder(pickFolder)
                            ?: return@TextButton
                        // The pack goes into a new "<base>-server" subfolder of the chosen folder,
                        // not into the chosen folder itself.
                        PackOutput.Folder(parent.resolve("$base-server"))
                    } else {
                        // The save dialog is pre-filled with "<base>-server.zip". Cancelling it
                        // aborts the build in the same way as the folder picker.
                        FilePickers.saveFile(saveZip, "$base-server.zip", extension = "zip")
                            ?.let { PackOutput.Zip(it) } ?: return@TextButton
                    }
                    hostedId = null
                    packs.start(services.tasks, instance, ServerPackRequest(
                        mods = selected.toSet(),
                        includeConfigs = includeConfigs,
                        eulaAccepted = acceptEula,
                        memoryMb = memory,
                        output = output,
                    ))
                },
            ) { Text(if (building != null) ServerPackStrings.building() else ServerPackStrings.build()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
