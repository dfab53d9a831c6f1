/*
 * Builds the cloud sync settings panel and the background tasks it starts. startSync and
 * startRestore wrap CloudSync calls in tasks launched through services.tasks, both in the
 * "cloud-sync" group, and turn each outcome into a TaskDone message. CloudSyncSettings collects
 * auth state, sync state and the task map as Compose state, so it redraws as they change. Once
 * signed in, it offers a manual sync, per-kind switches, conflict cards and a restore dialog.
 * RestoreDialog loads the remote instances and their manifests once, then starts one restore task
 * for each selected key.
 */
package com.allavel.launcher.features.cloudsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.launch

val CloudSyncIcon: ImageVector = Icons.Outlined.CloudSync

/**
 * The task key "cloud-sync" is the same key CloudSyncSettings looks up in the task map to tell
 * whether a sync is running, so the two must change together. The progress callback from the task
 * runner is passed straight into syncNow.
 */
fun startSync(services: AppServices) {
    val sync = CloudSync.of(services)
    services.tasks.launch(
        key = "cloud-sync",
        group = "cloud-sync",
        title = UiText.of(CloudSyncStrings.syncing),
    ) { progress ->
        val outcome = sync.syncNow(progress)
        // The message depends on whether anything failed. With failed = 2, doneFailed reports
        // uploaded, downloaded, conflicts and failed, and offered is not shown. With failed = 0,
        // done reports uploaded, downloaded, offered and conflicts. The argument order must match
        // the placeholders in each string.
        TaskDone(
            if (outcome.failed > 0) {
                UiText.of(
                    CloudSyncStrings.doneFailed,
                    outcome.uploaded,
                    outcome.downloaded,
                    outcome.conflicts,
                    outcome.failed,
                )
            } else {
                UiText.of(
                    CloudSyncStrings.done,
                    outcome.uploaded,
                    outcome.downloaded,
                    outcome.offered,
                    outcome.conflicts,
                )
            },
        )
    }
}

/**
 * Draws the settings rows directly in the caller's layout scope. It returns early after the
 * sign-in row when the user is not signed in.
 */
@Composable
fun CloudSyncSettings(context: FeatureContext) {
    val services = context.services
    // remember keeps one CloudSync reference across recompositions instead of calling of again on
    // every redraw.
    val sync = remember { CloudSync.of(services) }
    val auth by services.allavel.state.collectAsState()
    val state by sync.state.collectAsState()
    val tasks by services.tasks.tasks.collectAsState()
    // running is null when no task with the key "cloud-sync" exists. Restore tasks use
    // "cloud-restore:<key>" keys, so a running restore does not count here.
    val running = tasks["cloud-sync"]
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    var restoring by remember { mutableStateOf(false) }

    Text(
        CloudSyncStrings.hint(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Without a signed-in state, only the hint and the sign-in row appear. The return skips every
    // control below.
    if (auth !is AllavelAuthState.SignedIn) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                CloudSyncStrings.signInPrompt(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // While a sign-in is in progress, the row offers cancel instead of starting a second
            // sign-in.
            if (context.shell.allavelSignInInProgress) {
                TextButton(
                    onClick = { context.shell.cancelAllavelSignIn() },
                ) {
                    Text(CommonStrings.cancel())
                }
            } else {
                Button(
                    onClick = { context.shell.signInAllavel() },
                    colors = accentButtonColors(),
                ) {
                    Text(AccountStrings.signInAllavel())
                }
            }
        }
        return
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null lastSyncedAt shows neverSynced. Otherwise the time is formatted relative to now
        // in the current language.
        Text(
            state.lastSyncedAt?.let { CloudSyncStrings.lastSynced(Formatters.relativeTime(it, language)) }
                ?: CloudSyncStrings.neverSynced(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The button is disabled while a sync task exists. The conflict buttons below call
        // startSync without this check.
        Button(
            onClick = { startSync(services) },
            enabled = running == null,
            colors = accentButtonColors(),
        ) {
            Text(CloudSyncStrings.syncNow())
        }
    }

    // The bar is determinate when the task reports a fraction and indeterminate while fraction is
    // null.
    running?.let { task ->
        if (task.fraction != null) {
            LinearProgressIndicator(progress = { task.fraction.toFloat() }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }

    Text(CloudSyncStrings.whatToSync(), style = MaterialTheme.typography.labelLarge)
    // Each switch is checked when its kind's id is in state.kinds. Toggling calls setKind, and the
    // switch redraws once sync.state emits the new set.
    listOf(
        SyncKind.INSTANCE to CloudSyncStrings.kindInstance,
        SyncKind.SETTINGS to CloudSyncStrings.kindSettings,
        SyncKind.SKIN to CloudSyncStrings.kindSkin,
        SyncKind.GAME_PROFILE to CloudSyncStrings.kindProfile,
    ).forEach { (kind, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(
                checked = kind.id in state.kinds,
                onCheckedChange = { on -> sync.setKind(kind, on) },
            )
        }
    }
    Text(
        CloudSyncStrings.worldBackupsNote(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // One card is drawn per conflict, and the section is hidden when the list is empty.
    if (state.conflicts.isNotEmpty()) {
        Text(CloudSyncStrings.conflicts(), style = MaterialTheme.typography.labelLarge)
        state.conflicts.forEach { conflict ->
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A conflict with an empty device name is labelled anotherPc.
                    Text(
                        CloudSyncStrings.conflictLine(
                            conflict.title,
                            conflict.device.ifEmpty { CloudSyncStrings.anotherPc() },
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Inside the coroutine the steps run in order, so the new sync starts only
                        // after resolveConflict returns. keepLocal = true keeps this PC's copy.
                        OutlinedButton(onClick = {
                            scope.launch {
                                resolveConflict(sync, conflict, keepLocal = true, services)
                                startSync(services)
                            }
                        }) { Text(CloudSyncStrings.useThisPc()) }
                        // The same flow with keepLocal = false, which keeps the cloud copy.
                        OutlinedButton(onClick = {
                            scope.launch {
                                resolveConflict(sync, conflict, keepLocal = false, services)
                                startSync(services)
                            }
                        }) { Text(CloudSyncStrings.useCloud()) }
                    }
                }
            }
        }
    }

    // Restore is offered only while the instance kind is enabled for sync.
    if (SyncKind.INSTANCE.id in state.kinds) {
        OutlinedButton(onClick = { restoring = true }) {
            Icon(Icons.Outlined.Download, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(CloudSyncStrings.restore())
        }
    }

    // The dialog stays in composition while restoring is true. Dismissing it clears the flag, and
    // reopening it reloads the list.
    if (restoring) {
        RestoreDialog(services, onDismiss = { restoring = false })
    }
}

/**
 * Modal chooser for remote instances to restore. It owns its own loading, error and selection
 * state.
 */
@Composable
private fun RestoreDialog(services: AppServices, onDismiss: () -> Unit) {
    val sync = remember { CloudSync.of(services) }
    // A null items value means the list has not loaded yet. Each pair holds a remote entry and its
    // manifest, or null when that manifest failed to load.
    var items by remember { mutableStateOf<List<Pair<RemoteInstance, RestorableInstance?>>?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }
    var selected by remember { mutableStateOf(setOf<String>()) }

    // LaunchedEffect(Unit) runs once per time the dialog enters composition. A failure of
    // remoteInstances itself sets error and leaves items null, while per-instance failures are
    // caught inside.
    LaunchedEffect(Unit) {
        // A manifest that fails to load stays null; its row is shown but cannot be selected.
        runCatching {
            // fetchInstance returns a pair, and only its first element, the RestorableInstance, is
            // kept.
            sync.remoteInstances().map { remote -> remote to runCatching { sync.fetchInstance(remote.key).first }.getOrNull() }
        }.onSuccess { result ->
            items = result
            // Only rows with a loaded manifest start selected. For example, with three remotes
            // where one fetch fails, three rows show and two are ticked.
            selected = result.filter { it.second != null }.map { it.first.key }.toSet()
        }.onFailure { error = it.toUiText() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(CloudSyncStrings.restoreTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 380.dp, max = 540.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    CloudSyncStrings.restoreHint(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let { Text(it.resolve(LocalLanguage.current), color = MaterialTheme.colorScheme.error) }
                when {
                    // The spinner shows only while both items and error are null. After a load
                    // failure, no branch matches, so only the error text appears.
                    items == null && error == null ->
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    items?.isEmpty() == true ->
                        Text(CloudSyncStrings.nothingToRestore())
                    // orEmpty is used because items is a delegated var and is not smart-cast after
                    // the null check.
                    items != null -> items.orEmpty().forEach { (remote, manifest) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox is disabled for rows without a manifest, so those keys
                            // can never enter selected.
                            Checkbox(
                                checked = remote.key in selected,
                                onCheckedChange = { on ->
                                    selected = if (on) selected + remote.key else selected - remote.key
                                },
                                enabled = manifest != null,
                            )
                            Column {
                                Text(
                                    manifest?.name ?: remote.key,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // The subtitle reads version · loader · N items, plus " · device"
                                // only when the device name is non-empty. Rows without a manifest
                                // show invalidItem instead.
                                Text(
                                    manifest?.let { m ->
                                        "${m.minecraftVersion} · ${m.loader.displayName} · " +
                                            "${m.items.size} items" +
                                            remote.item.device.takeIf { it.isNotEmpty() }
                                                ?.let { " · $it" }.orEmpty()
                                    } ?: CloudSyncStrings.invalidItem(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val names = items.orEmpty().associate {
                        // Each key maps to its manifest name, or to the key itself, for use as a
                        // task title. One restore task starts per selected key, and the dialog
                        // closes at once while the tasks keep running.
                        it.first.key to (it.second?.name ?: it.first.key)
                    }
                    selected.forEach { key -> startRestore(services, key, names[key] ?: key) }
                    onDismiss()
                },
                enabled = selected.isNotEmpty(),
                colors = accentButtonColors(),
            ) { Text(CloudSyncStrings.restoreSelected(selected.size)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    )
}

/**
 * The per-key task key gives each restore its own entry in the task map. The shared group places
 * it alongside sync tasks.
 */
private fun startRestore(services: AppServices, key: String, name: String) {
    val sync = CloudSync.of(services)
    services.tasks.launch(
        key = "cloud-restore:$key",
        group = "cloud-sync",
        title = UiText.of(CloudSyncStrings.restoring, name),
    ) { progress ->
        val (id, skipped) = sync.restore(key, progress)
        // With nothing skipped the message is restored. Otherwise it lists the count and the
        // titles joined by joinToString's default ", " separator. In both cases the task offers an
        // action that opens the restored instance by id.
        TaskDone(
            message = if (skipped.isEmpty()) {
                UiText.of(CloudSyncStrings.restored, name)
            } else {
                UiText.of(
                    CloudSyncStrings.restoredSkipped,
                    name,
                    skipped.size,
                    skipped.joinToString { it.title },
                )
            },
            action = TaskAction.OpenInstance(
                id,
                UiText.of(CloudSyncStrings.openInstance),
            ),
        )
    }
}
