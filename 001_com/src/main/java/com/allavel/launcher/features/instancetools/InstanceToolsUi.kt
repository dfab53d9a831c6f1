/*
 * Compose UI for per-instance tools: a duplicate dialog, progress rows for an instance's
 * background tasks, a launch-account selector, a notes editor that saves on its own, and dialogs
 * to save, pick, rename and delete templates. Each composable reads services from
 * FeatureContext.services and turns observed state, such as task registry entries, Microsoft
 * account state and template state, into widgets. User actions go straight back to service calls
 * rather than changing local copies. Background jobs are found by string task keys, and the same
 * key is used to observe, list and cancel a job. The private duplicate helpers take State and
 * MutableState holders, so the caller owns the dialog state and the helpers only read or write it.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.i18n.toUiText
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
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckboxRow
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTaskKeys
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Selector
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.allavel.launcher.ui.components.TextFieldDialog
import kotlinx.coroutines.delay
import com.allavel.launcher.ui.components.SettingSwitch
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.ui.components.ConfirmDialog
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.accentButtonColors
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.ui.components.TooltipIconButton

@Composable
fun DuplicateInstanceDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val tools = services.instanceTools
    // Built from the instance id, this key is used both to watch the copy job and to cancel it, so
    // the dialog always acts on the job it displays.
    val key = InstanceTools.duplicateKey(instance.id)
    // Null while no duplicate job is registered under the key. This one value decides which
    // buttons and which body the dialog shows.
    val task by services.tasks.rememberTask(key)
    var options by remember { mutableStateOf(DuplicateOptions()) }

    // Fermer quand la tâche de copie se termine
    var started by remember { mutableStateOf(task != null) }
    val lang = LocalLanguage.current
    // The effect runs again whenever `started` flips or the task appears or disappears. It closes
    // the dialog once a copy has been started from here, or was already running when the dialog
    // opened, and no task remains.
    LaunchedEffect(started, task == null) {
        if (started && task == null) onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = task == null,
                onClick = {
                    started = true
                    tools.duplicate(instance, options, CommonStrings.copySuffix.resolve(lang))
                },
            ) { Text(InstanceToolsStrings.duplicateAction()) }
        },
        dismissButton = {
            if (task != null) {
                // While copying, the dismiss slot cancels the job instead of closing. The dialog
                // then closes through the effect above once the task is gone.
                TextButton(onClick = { services.tasks.cancel(key) }) { Text(CommonStrings.cancel()) }
            } else {
                TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
            }
        },
        title = { Text(InstanceToolsStrings.duplicateTitle(instance.name)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The checkboxes are hidden while copying, so the options cannot change after the
                // job has been handed off.
                if (task != null) {
                    Text(InstanceToolsStrings.copyingFiles(), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(InstanceToolsStrings.duplicateBody(), style = MaterialTheme.typography.titleSmall)
                    // Each toggle replaces the whole options value with a changed copy. Assigning
                    // the new value to the state triggers recomposition.
                    CheckboxRow(
                        checked = options.includeWorlds,
                        onCheckedChange = { options = options.copy(includeWorlds = it) },
                    ) { Text(InstanceToolsStrings.includeWorlds()) }
                    CheckboxRow(
                        checked = options.includeScreenshotsAndLogs,
                        onCheckedChange = { options = options.copy(includeScreenshotsAndLogs = it) },
                    ) { Text(InstanceToolsStrings.includeScreenshotsLogs()) }
                }
            }
        },
    )
}

/** Background tasks tied to [instance], one progress row each, cancellable. */
@Composable
fun InstanceToolsProgress(context: FeatureContext, instance: Instance) {
    val reg = context.services.tasks
    val instanceId = instance.id
    // The predicate is remembered per instance, so its identity stays stable across
    // recompositions. It selects keys by the "instance:<id>" prefix.
    val keysForInstance = remember(instance) {
        { key: String -> key.startsWith("instance:${instance.id}") }
    }
    val keys by reg.rememberTaskKeys(instanceId, keysForInstance)
    // Sorting gives the rows a fixed order whatever order the registry reports keys in.
    // key(taskKey) ties each row's remembered state to its task rather than to its position.
    keys.sorted().forEach { taskKey ->
        key(taskKey) {
            val task by reg.rememberTask(taskKey)
            // A key can outlive its task entry for a moment. A null task renders no row.
            task?.let { t ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LabeledProgress(
                        title = t.title.text(),
                        fraction = t.fraction,
                        modifier = Modifier.weight(1f),
                        label = t.stage?.text(),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Remembered per registry and key, so the click lambda stays the same object
                    // between recompositions.
                    val onCancel = remember(reg, taskKey) { { reg.cancel(taskKey) } }
                    TextButton(onClick = onCancel) {
                        Text(CommonStrings.cancel())
                    }
                }
            }
        }
    }
}

// Launch-account selector for an instance, with a warning when the saved account is
// no longer among the signed-in Microsoft accounts.
@Composable
fun LaunchAccountSetting(context: FeatureContext, instance: Instance) {
    val services = context.services
    val accountsState = services.microsoft.state.collectAsState()
    val selected = services.microsoft.active
    val selectedId = instance.launchAccountId
    val accounts = accountsState.value.microsoft
    // True only when an id is saved and no signed-in account has it. For example, saved "c" with
    // accounts [a, b] gives true, and a null saved id gives false.
    val missingAccount = selectedId != null && accounts.none { account -> account.id == selectedId }
    // null stands for "use the active account"; a removed account stays selectable so it can be shown
    val accountIds = buildList {
        // Null goes first and means "use the active account". With accounts [a, b] and missing
        // saved id "c", the options become [null, a, b, c].
        add(null)
        accounts.forEach { account -> add(account.id) }
        if (missingAccount) selectedId?.let(::add)
    }
    // The null option's label names the currently active account, or a "none" label when no
    // account is active.
    val activeAccountLabel = selected?.let { InstanceToolsStrings.selectedAccount(it.name) }
        ?: InstanceToolsStrings.selectedAccountNone()
    val missingAccountLabel = InstanceToolsStrings.removedAccount()
    // The lookup reads accountsState.value when it runs rather than the captured list, so a
    // renamed account shows its latest name. An id with no match gets the removed-account label.
    val onSelectAccount = remember(activeAccountLabel, accountsState, missingAccountLabel) {
        { value: String? ->
            if (value == null) {
                activeAccountLabel
            } else {
                accountsState.value.microsoft.firstOrNull { account -> account.id == value }?.name
                    ?: missingAccountLabel
            }
        }
    }
    // The choice is written through the instances service. The selector's value then comes back
    // through instance.launchAccountId on the next composition.
    val onChangeAccount = remember(services, instance) {
        { value: String? -> services.instances.setLaunchAccount(instance.id, value); Unit }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(InstanceToolsStrings.launchAccount())
        Selector(
            label = InstanceToolsStrings.launchAccount(),
            options = accountIds,
            value = selectedId,
            labelOf = onSelectAccount,
            onSelected = onChangeAccount,
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Outlined.AccountCircle,
            note = InstanceToolsStrings.launchAccountHint(),
        )
        // The warning row is shown only in the same case that adds the saved id to the options.
        if (missingAccount) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.WarningAmber, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(8.dp))
                Text(
                    InstanceToolsStrings.accountMissing(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Per-instance notes. Saves shortly after the user stops typing.
 */
@Composable
fun InstanceNotesSection(context: FeatureContext, instance: Instance) {
  val instances = context.services.instances
  // Keyed on the instance id, so switching to another instance resets the field. Later changes to
  // instance.notes for the same id do not overwrite what is being typed.
  var text by remember(instance.id) { mutableStateOf(instance.notes) }
  // Tracks the latest text so the dispose handler always saves the newest value.
  val latestText by rememberUpdatedState(text)
  // Each change of text cancels the previous run of this effect and starts a new one. When "a" and
  // then "ab" are typed within 600 ms, only "ab" is saved.
  LaunchedEffect(instance.id, text) {
    // Nothing is saved when the text matches the stored notes, which covers the first composition.
    if (text == instance.notes) return@LaunchedEffect
    delay(600) // debounce: wait until the user pauses typing
    instances.setNotes(instance.id, text)
  }
  // Also flush on navigate-away, in case the user leaves mid-debounce: the
  // pending save is committed the moment this composition is torn down.
  DisposableEffect(instance.id) {
    onDispose {
      val pending = latestText
      // The write is skipped when the pending text equals instance.notes, so leaving without edits
      // writes nothing.
      if (pending != instance.notes) instances.setNotes(instance.id, pending)
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle(InstanceToolsStrings.notes())
    // An assistive technology reads a bare multi-line text field as just
    // "multi line edit text" with no indication of which field it is.
    // Give it an explicit label.
    val notesLabel = InstanceToolsStrings.notes()
    // The supporting text shows the current character count.
    OutlinedTextField(
      value = text,
      onValueChange = { text = it },
      modifier = Modifier.fillMaxWidth().semantics { contentDescription = notesLabel },
      placeholder = {},
      supportingText = { Text("${text.length}") },
      maxLines = 12,
      minLines = 3,
    )
  }
}

/**
 * Opens a text dialog prefilled with the instance name. Confirming passes the entered name to
 * saveAsTemplate, which starts the save and reports a failure to start through the notifier.
 */
@Composable
fun SaveTemplateDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
  val services = context.services
  TextFieldDialog(
    title = InstanceToolsStrings.saveAsTemplate(),
    label = InstanceToolsStrings.templateName(),
    initial = instance.name,
    confirm = CommonStrings.save(),
    onConfirm = remember(services, instance) { { name -> saveAsTemplate(services, instance, name) } },
    onDismiss = onDismiss,
  )
}

/**
 * Template picker: choose a template to apply (or none), and open the
 * template manage dialog.
 */
@Composable
fun TemplateSelector(
    context: FeatureContext,
    selectedId: String?,
    onSelect: (InstanceTemplate?) -> Unit,
) {
    val tools = context.services.instanceTools
    val state by tools.templates.state.collectAsState()
    var managing by remember { mutableStateOf(false) }

    val none = InstanceToolsStrings.noTemplate()
    // Null comes first and stands for "no template". It is labelled with the noTemplate string.
    val options = listOf<InstanceTemplate?>(null) + state.templates

    // Whenever the template list or selectedId changes, the id is resolved again to the current
    // template object and reported. If the template is gone, onSelect gets null. A null selectedId
    // reports nothing.
    LaunchedEffect(state, selectedId) {
        selectedId?.let { onSelect(state.templates.firstOrNull { t -> t.id == it }) }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Selector<InstanceTemplate?>(
            label = InstanceToolsStrings.fromTemplate(),
            options = options,
            selected = options.firstOrNull { it?.id == selectedId },
            optionLabel = { it?.name ?: none },
            onSelected = { onSelect(it) },
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { managing = true }) { Text(InstanceToolsStrings.manageTemplates()) }
    }

    // The manage dialog is drawn next to the picker and closes by resetting `managing`.
    if (managing) {
        ManageTemplatesDialog(context = context, onDismiss = { managing = false })
    }
}

/** Dialog inline de gestion des modèles : renommer (dialog texte) ou supprimer (dialog de confirmation). */
@Composable
fun ManageTemplatesDialog(context: FeatureContext, onDismiss: () -> Unit) {
    val services = context.services
    val tools = services.instanceTools
    val templatesServices = tools.templates
    val state by templatesServices.state.collectAsState()
    // A non-null value opens the rename dialog or the delete confirmation for that template. Both
    // are drawn after the main dialog.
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
    // The rename dialog starts from the template's current name and passes the new name to the
    // templates service, keyed by template id.
    renaming?.let { template ->
        TextFieldDialog(
            title = InstanceToolsStrings.renameTemplate(),
            label = InstanceToolsStrings.templateName(),
            initial = template.name,
            confirmLabel = CommonStrings.save(),
            onConfirm = remember(templatesServices, template) {
                { newName: String -> templatesServices.rename(template.id, newName); Unit }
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
                        // The delete runs in a coroutine from rememberCoroutineScope, which is
                        // tied to this dialog's time in composition.
                        scope.launch { deleteTemplate(templatesServices, template, services) }
                        // The explicit Unit makes the lambda return Unit instead of the Job from
                        // launch.
                        Unit
                    }
                },
            onDismiss = remember { { deleting = null } },
            destructive = true,
        )
    }
}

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
    val task = taskState.value
    if (task == null) {
        // optionsState is not a remember key, but startDuplicate reads its value at click time, so
        // the options checked last are used.
        val start = remember(tools, instance, language) {
            { startDuplicate(tools, instance, language, optionsState, startedState) }
        }
        Button(onClick = start, colors = accentButtonColors()) { Text(InstanceToolsStrings.duplicateAction()) }
    } else {
        // Once a job exists this button only closes the dialog, and the copy carries on as a
        // background task.
        TextButton(onClick = onDismiss) { Text(InstanceToolsStrings.runInBackground()) }
    }
}

/** Cancels the duplicate task when one is present and closes the modal. */
private fun cancelAndDismiss(
    services: AppServices,
    key: String,
    onDismiss: () -> Unit,
    taskState: State<BackgroundTask?>,
) {
    // Cancellation happens only when a task is present. Dismissal happens in every case.
    if (taskState.value != null) services.tasks.cancel(key)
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
    // Remembered on all inputs, so a changed key or callback builds a new click handler.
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
    // The task is read once per composition to choose between the progress view and the options
    // form.
    val task = taskState.value
    Column(
        modifier = Modifier.widthIn(min = 320.dp, max = 460.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (task != null) {
            // Progress shows the task's own title, its fraction and, when present, its stage text.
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
                checked = optionsState.value.includeWorlds,
                label = InstanceToolsStrings.includeWorlds(),
                onCheckedChange = remember { { value: Boolean -> optionsState.value = optionsState.value.copy(includeWorlds = value) } },
            )
            CheckRow(
                checked = optionsState.value.includeScreenshotsAndLogs,
                label = InstanceToolsStrings.includeScreenshotsLogs(),
                onCheckedChange = remember { { value: Boolean -> optionsState.value = optionsState.value.copy(includeScreenshotsAndLogs = value) } },
            )
        }
    }
}

/** Whether the task key belongs to the given instance. */
private fun isInstanceTask(instance: Instance, taskKey: String): Boolean =
    InstanceTools.isTaskOf(taskKey, instance.id)

// Body of the template manager dialog: one row per template with rename and delete actions.
@Composable
private fun ManageTemplatesDialogContent(
    state: State<TemplatesFile>,
    renaming: MutableState<InstanceTemplate?>,
    deleting: MutableState<InstanceTemplate?>,
) {
    // The body's width is kept between 340 and 520 dp.
    Column(
        modifier = Modifier.widthIn(340.dp, 520.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // With no templates, only this message is shown, because the loop below then draws no
        // rows.
        if (state.value.templates.isEmpty()) {
            Text(
                InstanceToolsStrings.noTemplates(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        state.value.templates.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        t.name,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The summary combines version and loader name with the item count. For
                    // example, version "1.20.1" with 3 items passes "1.20.1 " plus the loader's
                    // display name, and 3.
                    Text(
                        InstanceToolsStrings.templateSummary(
                            t.minecraftVersion + " " + t.loader.displayName,
                            t.items.size,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The icon buttons only set the caller's holders. The caller decides which dialog
                // to show.
                TooltipIconButton(
                    Icons.Outlined.Edit,
                    CommonStrings.rename(),
                    { renaming.value = t },
                )
                TooltipIconButton(
                    Icons.Outlined.DeleteOutline,
                    CommonStrings.delete(),
                    { deleting.value = t },
                )
            }
        }
    }
}

// Renames a template from the template management dialog.
private fun manageTemplatesDialogRename(templates: InstanceTemplates, template: InstanceTemplate, it: String) {
    // The rename is forwarded by template id, so the template object itself is not needed beyond
    // its id.
    templates.rename(template.id, it)
}

// Re-invokes the template management dialog when its scope recomposes.
@Composable
private fun manageTemplatesDialogRecompose(context: FeatureContext, onDismiss: () -> Unit) {
    // The same context and dismiss callback are handed to ManageTemplatesDialog unchanged.
    ManageTemplatesDialog(context, onDismiss)
}

/** Starts saving [instance] as a template named [name]; a failure to start goes to the notifier. */
private fun saveAsTemplate(services: AppServices, instance: Instance, name: String) {
    // Only an exception thrown by the startSave call itself is caught here. It is turned into UI
    // text and shown as an error through the notifier.
    runCatching { services.instanceTools.templates.startSave(instance.id, name) }
        .onFailure { error -> services.notifier.error(error.toUiText()) }
}

/** Marks the copy as started from this dialog and starts it with the options as they are now. */
private fun startDuplicate(
    tools: InstanceTools,
    instance: Instance,
    language: Language,
    optionsState: MutableState<DuplicateOptions>,
    startedState: MutableState<Boolean>,
) {
    // The started flag is set before the copy is requested, so the owning dialog already counts
    // the copy as started by the time its task can appear.
    startedState.value = true
    // The options value and the suffix in the given language are read at this moment and passed to
    // duplicate.
    tools.duplicate(instance, optionsState.value, CommonStrings.copySuffix.resolve(language))
}
