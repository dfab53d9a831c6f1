package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.components.rememberTaskKeys
import com.allavel.launcher.ui.shell.FeatureContext

/** Background tasks tied to [instance], one progress row each, cancellable. */
@Composable
fun InstanceToolsProgress(context: FeatureContext, instance: Instance) {
    val reg = context.services.tasks
    val instanceId = instance.id
    // Remembered per instance so the key filter keeps one identity across recompositions; it keeps
    // keys that begin with "instance:" followed by this instance's id.
    val keysForInstance = remember(instance) {
        { key: String -> key.startsWith("instance:${instance.id}") }
    }
    val keys by rememberTaskKeys(reg, instanceId, keysForInstance)
    // Sorting gives the rows a fixed order whatever order the registry reports, and key(taskKey)
    // keeps each row's state tied to its task as keys come and go.
    keys.sorted().forEach { taskKey ->
        key(taskKey) {
            val task by rememberTask(reg, taskKey)
            // A key whose task lookup yields null draws no row.
            task?.let { t ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LabeledProgress(
                        title = text(t.title),
                        fraction = t.fraction,
                        modifier = Modifier.weight(1f),
                        label = t.stage?.let { text(it) },
                    )
                    Spacer(Modifier.width(12.dp))
                    // Remembered per task key so the click handler is not rebuilt on every
                    // progress update.
                    val onCancel = remember(reg, taskKey) { { reg.cancel(taskKey) } }
                    TextButton(onClick = onCancel) {
                        Text(text(Res.string.btn_cancel_install))
                    }
                }
            }
        }
    }
}
