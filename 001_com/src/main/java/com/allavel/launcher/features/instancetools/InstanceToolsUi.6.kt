package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/** Dialog inline de gestion des modèles : renommer (dialog texte) ou supprimer (dialog de confirmation). */
@Composable
fun ManageTemplatesDialog(context: FeatureContext, onDismiss: () -> Unit) {
    val services = context.services
    val tools = services.instanceTools
    val templatesServices = tools.templates
    // Collected as state so the list redraws when a template is renamed or deleted.
    val state by templatesServices.state.collectAsState()
    // A non-null value opens the matching dialog for that template; null means no dialog.
    var renaming by remember { mutableStateOf<InstanceTemplate?>(null) }
    var deleting by remember { mutableStateOf<InstanceTemplate?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.close()) } },
        title = { Text(InstanceToolsStrings.manageTemplates()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.templates.isEmpty()) {
                    Text(
                        InstanceToolsStrings.noTemplates(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    state.templates.forEach { template ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                template.name,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = { renaming = template }) { Text(CommonStrings.rename()) }
                            TextButton(onClick = { deleting = template }) { Text(CommonStrings.delete()) }
                        }
                    }
                }
            }
        },
    )
    // Shown outside the list dialog, so it opens on top of it; only its dismiss callback clears
    // the selection.
    renaming?.let { template ->
        TextFieldDialog(
            title = InstanceToolsStrings.renameTemplate(),
            label = InstanceToolsStrings.templateName(),
            initial = template.name,
            confirmLabel = CommonStrings.save(),
            onConfirm = remember(templatesServices, template) {
                { newName: String -> templatesServices.rename(template, newName); Unit }
            },
            onDismiss = remember { { renaming = null } },
        )
    }
    deleting?.let { template ->
        ConfirmDialog(
            title = InstanceToolsStrings.deleteTemplate(),
            message = InstanceToolsStrings.deleteTemplateBody(template.name),
            confirmLabel = CommonStrings.delete(),
            onConfirm =
                remember(scope, templatesServices, template, services) {
                    {
                        // The delete goes through the task runner on this composable's scope, so
                        // the launched job is cancelled if the dialog leaves composition first.
                        scope.launch { services.tasks.runTask { templatesServices.delete(template) } }
                        // Without this the lambda would return the Job from launch instead of
                        // Unit.
                        Unit
                    }
                },
            onDismiss = remember { { deleting = null } },
            destructive = true,
        )
    }
}
