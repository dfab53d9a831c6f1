package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.accentButtonColors

/** Confirm action of the duplicate dialog.
 *
 * Without a task it starts the copy; once a task exists it only closes the dialog. */
@Composable
private fun DuplicateActions(
    tools: InstanceTools,
    instance: Instance,
    language: Language,
    onDismiss: () -> Unit,
    taskState: State<BackgroundTask?>,
    optionsState: MutableState<DuplicateOptions>,
    startedState: MutableState<Boolean>,
) {
    val task = currentTask(taskState)
    // Once a task exists, the confirm action closes the dialog and does not start a second copy.
    if (task == null) {
        // The click passes optionsState itself rather than its value, so the copy starts with the
        // options as they are at click time.
        val start = remember(tools, instance, language) {
            { startDuplicate(tools, instance, language, optionsState, startedState) }
        }
        Button(onClick = start, colors = accentButtonColors()) { }
    } else {
        TextButton(onClick = onDismiss) { }
    }
}

/** Cancels the duplicate task when one is present and closes the modal. */
private fun cancelAndDismiss(
    services: AppServices,
    key: String,
    onDismiss: () -> Unit,
    taskState: State<BackgroundTask?>,
) {
    // Cancelling only when a task is present; the modal closes in either case.
    if (currentTask(taskState) != null) services.tasks.cancel(key)
    onDismiss()
}

/** Dismiss button in the modal actions: cancels the task under [key], if any, and closes the modal. */
@Composable
private fun CancelButton(
    taskState: State<BackgroundTask?>,
    services: AppServices,
    key: String,
    onDismiss: () -> Unit,
) {
    // The task check runs at click time, so a task that started after this composition is still
    // cancelled.
    val cancel = remember(taskState, services, key, onDismiss) {
        { cancelAndDismiss(services, key, onDismiss, taskState) }
    }
    TextButton(onClick = cancel) { }
}

/** Title naming the instance being duplicated. */
@Composable
private fun DuplicateTitle(instance: Instance) {
    Text(InstanceToolsStrings.duplicateTitle(instance.name))
}

/** Content for the duplicate panel (width between 320 and 460dp).
 *
 * - **Options** (no task running): explanation + two toggles that update the
 *   [DuplicateOptions] held in `optionsState`.
 * - **Progress** (task running): `LabeledProgress` with the task title, fraction and stage. */
@Composable
private fun DuplicateForm(
    taskState: State<BackgroundTask?>,
    optionsState: MutableState<DuplicateOptions>,
) {
    val task = currentTask(taskState)
    Column(
        modifier = Modifier.widthIn(min = 320.dp, max = 460.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While a task runs the toggles are not shown, so the options cannot change during the
        // copy.
        if (task != null) {
            LabeledProgress(
                title = task.title.text(),
                fraction = task.fraction,
                stage = task.stage?.text(),
            )
        } else {
            Text(
                InstanceToolsStrings.duplicateBody(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            CheckRow(
                checked = optionsOf(optionsState).includeWorlds,
                label = InstanceToolsStrings.includeWorlds(),
                onCheckedChange = remember { { value: Boolean -> setOptions(optionsState, optionsOf(optionsState).copy(includeWorlds = value)) } },
            )
            CheckRow(
                checked = optionsOf(optionsState).includeScreenshotsAndLogs,
                label = InstanceToolsStrings.includeScreenshotsLogs(),
                onCheckedChange = remember { { value: Boolean -> setOptions(optionsState, optionsOf(optionsState).copy(includeScreenshotsAndLogs = value)) } },
            )
        }
    }
}

/** Whether the task key belongs to the given instance. */
private fun isInstanceTask(instance: Instance, taskKey: String): Boolean =
    InstanceTools.isTaskOf(taskKey, instance.id)
