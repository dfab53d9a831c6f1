package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.TKey
import com.allavel.launcher.i18n.t
import com.allavel.launcher.i18n.tf
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckboxRow
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
fun DuplicateInstanceDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val tools = services.instanceTools
    // The task key depends only on the instance id, so reopening the dialog during a copy shows
    // the running state.
    val key = InstanceTools.duplicateKey(instance.id)
    val task by rememberTask(services.tasks, key)
    var options by remember { mutableStateOf(DuplicateOptions()) }

    // Fermer quand la tâche de copie se termine
    var started by remember { mutableStateOf(task != null) }
    // Read during composition, because a composition local cannot be read inside the onClick
    // lambda.
    val lang = LocalLanguage.current
    // Closes only after a copy was started from here, or was already running when the dialog
    // opened, and its task has since gone. Keying on task == null reruns the check each time a
    // task appears or disappears.
    LaunchedEffect(started, task == null) {
        if (started && task == null) onDismiss()
    }

    // Duplicate stays disabled while a task exists, so only one copy per key runs at a time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = task == null,
                onClick = {
                    started = true
                    tools.duplicate(instance, options, lang)
                },
            ) { Text(t(TKey.BtnDuplicate)) }
        },
        dismissButton = {
            if (task != null) {
                TextButton(onClick = { services.tasks.cancel(key) }) { Text(t(TKey.BtnCancel)) }
            } else {
                TextButton(onClick = onDismiss) { Text(t(TKey.BtnClose)) }
            }
        },
        title = { Text(tf(TKey.DlgInstToolsTitleDup, instance.name)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Options are hidden while copying, so they cannot change mid-copy.
                if (task != null) {
                    Text(t(TKey.InstToolsDupRunning), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(t(TKey.InstToolsDupOptions), style = MaterialTheme.typography.titleSmall)
                    CheckboxRow(
                        checked = options.includeSaves,
                        onCheckedChange = { options = options.copy(includeSaves = it) },
                    ) { Text(t(TKey.InstToolsDupWorlds)) }
                    CheckboxRow(
                        checked = options.includeScreenshots,
                        onCheckedChange = { options = options.copy(includeScreenshots = it) },
                    ) { Text(t(TKey.InstToolsDupScreenshots)) }
                }
            }
        },
    )
}
