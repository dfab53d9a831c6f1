package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Per-instance Minecraft account override. `null` means the app-wide selected account;
 * an id that no longer matches any Microsoft account is labelled as removed.
 */
@Composable
fun LaunchAccountSetting(
    context: FeatureContext,
    instance: Instance,
) {
    val services = context.services
    val accounts by services.auth.accounts.collectAsState()
    val selectedLabel = Strings.launchAccountAuto
    val removed = Strings.accountNoLongerAvailable
    // The null entry comes first and stands for the app-wide account. Only Microsoft accounts can
    // be chosen as an override.
    val options = listOf<String?>(null) + accounts.microsoft.map { account -> account.id }

    SettingsPicker(
        label = Strings.instanceLaunchAccount,
        description = Strings.instanceLaunchAccountDescription,
        value = instance.settings.accountId,
        options = options,
        optionLabel = { id ->
            if (id != null) {
                // A saved id with no matching account stays selected and is shown with the removed
                // label rather than being cleared.
                accounts.microsoft.firstOrNull { it.id == id }?.name ?: removed
            } else {
                selectedLabel
            }
        },
        onValueChange = { id -> setLaunchAccount(services.instances, instance.id, id) },
    )
}

@Composable
fun InstanceNotesSection(
    context: FeatureContext,
    instance: Instance,
) {
    val instances = context.services.instances
    // Keyed on the instance id, so the draft survives configuration changes, but switching to
    // another instance reloads that instance's stored notes.
    var text by rememberSaveable(instance.id) {
        mutableStateOf(instances.settingsFor(instance).notes)
    }
    // onDispose runs long after the effect started, so it reads the text through this holder to
    // save the final value rather than the one captured when the effect began.
    val latest by rememberUpdatedState(text)
    val notesLabel = Strings.instanceNotes

    // Notes are written back once the section leaves the composition.
    DisposableEffect(instances, instance) {
        onDispose {
            // The write happens only when the text differs from the stored notes, so leaving the
            // section without editing never triggers an update.
            if (latest != instances.settingsFor(instance).notes) {
                instances.update(instance) { settings -> settings.copy(notes = latest) }
            }
        }
    }

    // Input is cut to 10000 characters on every change. The counter below shows the same limit.
    OutlinedTextField(
        value = text,
        onValueChange = { newValue -> text = newValue.take(10000) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = notesLabel },
        minLines = 4,
        singleLine = false,
        label = { Text(Strings.instanceNotes) },
        supportingText = {
            Text(InstanceToolsStrings.notesCount(text.length, 10000))
        },
    )
}

@Composable
fun SaveTemplateDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    TextEntryDialog(
        title = Strings.saveInstanceAsTemplateTitle,
        label = Strings.templateNamePlaceholder,
        confirmLabel = Strings.save,
        initialValue = instance.displayName,
        onConfirm = { templateName ->
            runCatching {
                // A failure to start the save is reported through the notifier instead of
                // propagating out of the click handler.
                getInstanceTools(services).templates.startSave(instance.id, templateName)
            }.onFailure { error -> services.notifier.error(error.toUiText()) }
        },
        onDismiss = onDismiss,
    )
}

@Composable
fun TemplateSelector(
    context: FeatureContext,
    selectedId: String?,
    onSelect: (InstanceTemplate?) -> Unit,
) {
    val templates by getInstanceTools(context.services).templates.list.collectAsState()
    val none = Strings.noTemplateSelected
    // The selected id is resolved against the current list. An id missing from the list resolves
    // to null and is shown as the no-template option.
    SettingsPicker(
        label = Strings.importFromTemplate,
        description = Strings.importFromTemplateDescription,
        value = templates.firstOrNull { it.id == selectedId },
        options = listOf<InstanceTemplate?>(null) + templates,
        optionLabel = { template ->
            template?.let { t -> "${t.name} · ${t.minecraftVersion} ${t.loader.displayName}" } ?: none
        },
        onValueChange = { template -> onSelect(template) },
    )
}

@Composable
private fun ManageTemplatesDialog(
    services: AppServices,
    tools: InstanceTools,
    templates: List<InstanceTemplate>,
    onDismiss: () -> Unit,
) {
    // Keyed on the list so that any new emission, such as one following a rename or delete, resets
    // the pending action and closes its dialog.
    var renaming by remember(templates) { mutableStateOf<InstanceTemplate?>(null) }
    var deleting by remember(templates) { mutableStateOf<InstanceTemplate?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Strings.manageTemplatesTitle) },
        text = {
            if (templates.isEmpty()) {
                Text(Strings.manageTemplatesEmpty)
            } else {
                // The height is capped so a long template list scrolls inside the dialog instead
                // of stretching it.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by template id so each row keeps its identity when templates
                    // are renamed or removed.
                    items(templates, key = InstanceTemplate::id) { template ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = AppTheme.spacing.xs),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(template.name, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    "${template.minecraftVersion} · ${template.loader.displayName}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            IconButton(
                                onClick = { renaming = template },
                                modifier = Modifier.semantics {
                                    // The button carries the description with the template name,
                                    // and the icon's description is null so the action is not
                                    // announced twice.
                                    contentDescription = "${Strings.editAction}: ${template.name}"
                                },
                            ) { Icon(Icons.Default.Edit, contentDescription = null) }
                            IconButton(
                                onClick = { deleting = template },
                                modifier = Modifier.semantics {
                                    contentDescription = "${Strings.deleteAction}: ${template.name}"
                                },
                            ) {
                                Icon(
                                    Icons.Default.Delete,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(Strings.close) } },
    )

    // The rename dialog closes whether the rename succeeds or fails. Failures are reported through
    // the notifier.
    renaming?.let { template ->
        TextEntryDialog(
            title = Strings.renameTemplateTitle,
            label = Strings.templateNamePlaceholder,
            confirmLabel = Strings.rename,
            initialValue = template.name,
            onConfirm = { newName ->
                runCatching { tools.templates.rename(template.id, newName) }
                    .onFailure { error -> services.notifier.error(error.toUiText()) }
                renaming = null
            },
            onDismiss = { renaming = null },
        )
    }

    deleting?.let { template ->
        ConfirmationDialog(
            title = Strings.deleteTemplateConfirmation,
            message = Strings.deleteTemplateMessage(template.name),
            confirmLabel = Strings.delete,
            destructive = true,
            onConfirm = {
                tools.templates.delete(template.id)
                deleting = null
            },
            onDismiss = { deleting = null },
        )
    }
}
