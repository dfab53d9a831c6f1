/*
 * Two Compose screens for a cloud-hosted server. One is a dialog that loads the panel's backups
 * next to the local instances and queues a background task that downloads the chosen backup's
 * world into the chosen instance. The other is a beta-gated card that loads the server MOTD, edits
 * it locally, applies it and uploads a server icon. The card runs every network action through
 * runBusy, which sets one shared busy flag, runs the suspend block in the composition's coroutine
 * scope, reports failures through the notifier and then clears the flag. The card's state holders
 * motdState and iconState are handed to motdLoader and saveMotdIcon.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.cloud.panel.PanelBackup
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.features.hosting.local.MotdDesigner
import com.allavel.launcher.features.library.LargeDialog
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dialog "Play in single-player": pick one of the panel's backups + one of our local instances, then
 *  download the backup's world into that instance. */
@Composable
fun BackupToWorldDialog(context: FeatureContext, identifier: String, onDismiss: () -> Unit) {
    val services = context.services
    val instances by services.instances.state.collectAsState()
    // Newest-played instances come first. Instances with a null lastPlayedAt count as 0, so they
    // sort last, and the head of this list becomes the default instance.
    val mine = instances.instances.sortedByDescending { it.lastPlayedAt ?: 0L }

    // All backups, manual and automatic; a failure loading the automatic ones is ignored.
    val backups by produceState<List<PanelBackup>?>(null, identifier) {
        val panel = services.hosting.panel
        // A missing panel gives an empty list, so the dialog shows "no backups" instead of
        // spinning forever. A failure in the manual-backup call is reported and also gives an
        // empty list. Because the state starts as null and is keyed on identifier, null means
        // loading, and a new identifier reloads the list.
        value = if (panel == null) emptyList() else runCatching {
            val manual = panel.backups(identifier)
            val auto = runCatching { panel.autoBackups(identifier) }.getOrDefault(emptyList())
            manual + auto
        }.onFailure { services.notifier.error(it.toUiText()) }.getOrDefault(emptyList())
    }

    var selBackup by remember { mutableStateOf<PanelBackup?>(null) }
    // An explicit pick wins; otherwise the first loaded backup is used, so the confirm button
    // enables as soon as backups arrive.
    val activeBackup = selBackup ?: backups?.firstOrNull()
    var selInst by remember { mutableStateOf<Instance?>(null) }
    // The same fallback applies to instances, using the most recently played one.
    val activeInst = selInst ?: mine.firstOrNull()
    // This stays empty unless the user types a name; at confirm time a blank or whitespace-only
    // value falls back to the backup's own name.
    var worldName by remember { mutableStateOf("") }

    // On confirm, the action trims the name, launches a task keyed by identifier and backup id,
    // and dismisses the dialog right away. The download then runs as a task, independent of the
    // dialog.
    LargeDialog(
        CloudTransferStrings.playInSingleplayer(),
        onDismiss = onDismiss,
        actions = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
            Spacer(Modifier.width(8.dp))
            AccentButton(
                CloudTransferStrings.playInSingleplayer(),
                onClick = {
                    val inst = activeInst ?: return@AccentButton
                    val backup = activeBackup ?: return@AccentButton
                    val name = worldName.trim().ifEmpty { backup.name }
                    services.tasks.launch(
                        "cloud-backup-world:$identifier:${backup.id}", "world",
                        UiText.of(CloudTransferStrings.downloadingBackup, backup.name),
                    ) { p -> backupToWorldTask(p, services, identifier, backup, inst, name) }
                    onDismiss()
                },
                enabled = activeInst != null && activeBackup != null,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no instances, neither the selectors nor the name field appear. The confirm
            // button also stays disabled, because activeInst is null.
            if (mine.isEmpty()) {
                Text(CloudTransferStrings.noInstances())
            } else {
                // Backup labels show the name plus the first 16 characters of createdAt with 'T'
                // replaced by a space, which leaves date, hour and minute of an ISO-style
                // timestamp.
                when {
                    backups == null -> CircularProgressIndicator()
                    backups!!.isEmpty() -> Text(CloudTransferStrings.noBackups())
                    else -> Selector(
                        CloudTransferStrings.backup(), backups!!, activeBackup,
                        // Label: name plus creation timestamp.
                        labelOf = { b -> listOfNotNull(b.name, b.createdAt?.take(16)?.replace('T', ' ')).joinToString("  ·  ") },
                        onSelect = { selBackup = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Selector(CloudTransferStrings.pickInstance(), mine, activeInst, labelOf = { "${it.name} (${it.minecraftVersion})" }, onSelect = { selInst = it }, modifier = Modifier.fillMaxWidth())
                IconNote(Icons.Outlined.Info, CloudTransferStrings.versionNote())
                // Input is cut to its first 48 characters on every change.
                OutlinedTextField(
                    value = worldName,
                    onValueChange = { worldName = it.take(48) },
                    label = { Text(CloudTransferStrings.worldName()) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Cloud-server MOTD designer: loads the live MOTD, applies edits and uploads a server icon. */
@Composable
fun CloudMotdCard(context: FeatureContext, identifier: String, serverName: String) {
    // This returns before any remember call, so with the beta flag off the card composes nothing
    // at all.
    if (!rememberBeta(BetaFeature.MOTD_DESIGNER)) return
    val services = context.services
    val api = services.hosting.cloudTransfers
    val scope = rememberCoroutineScope()
    val uiLanguage = LocalLanguage.current
    // A null MOTD means it has not been loaded yet; the card then shows only the load button, or a
    // spinner while loading.
    val motdState = remember { mutableStateOf<String?>(null) }
    var motd by motdState
    val iconState = remember { mutableStateOf<ImageBitmap?>(null) }
    val icon by iconState
    // One flag is shared by load, apply and upload. While it is set, the load button is replaced
    // by a spinner and the other two buttons are disabled, so these actions don't overlap from
    // this card.
    val busy = remember { mutableStateOf(false) }

    HostingCard(LocalExtrasStrings.motdCloudTitle(), icon = Icons.Outlined.Palette) {
        val current = motd
        if (current == null) {
            if (busy.value) CircularProgressIndicator()
            else OutlinedButton(onClick = { busy.runBusy(scope, services) { motdLoader(api, identifier, motdState) } }) {
                Text(LocalExtrasStrings.motdLoad())
            }
        } else {
            // Edits only change the local motd state; nothing reaches the server until Apply is
            // pressed.
            MotdDesigner(
                motd = current,
                serverName = serverName,
                maxLength = 20,
                icon = icon,
                onChange = { motd = it },
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Apply sends current, which is the MOTD text as of this composition, including
                // all edits made so far.
                Button(
                    onClick = { busy.runBusy(scope, services) { motdWriter(api, identifier, current, services) } },
                    enabled = !busy.value,
                    colors = accentButtonColors(),
                ) { Text(LocalExtrasStrings.motdApply()) }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = { busy.runBusy(scope, services) { saveMotdIcon(api, identifier, services, uiLanguage, iconState) } },
                    enabled = !busy.value,
                ) { Text(LocalExtrasStrings.motdUploadIcon()) }
            }
        }
    }
}

/**
 * The flag is set synchronously before launching, so the next recomposition already disables the
 * buttons.
 */
private fun MutableState<Boolean>.runBusy(scope: CoroutineScope, services: AppServices, block: suspend () -> Unit) {
    value = true
    scope.launch {
        // runCatching turns any failure into a notifier error, so the coroutine always reaches the
        // line that clears the flag.
        runCatching { block() }.onFailure { services.notifier.error(it.toUiText()) }
        // The flag is cleared after both success and failure, which re-enables the buttons.
        value = false
    }
}
