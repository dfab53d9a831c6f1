/*
 * Shows a beta-gated toolbar button that opens a dialog for applying one change to several
 * instances at once. The dialog keeps the selection, the chosen action and each action's inputs in
 * remembered Compose state, which is rebuilt empty every time the dialog opens. A launched effect
 * scans the selected instances for updatable projects whenever the update action is active and the
 * selection changes. Apply sends updates to `services.bulkUpdate`, runs memory and Java changes
 * directly, and starts the pack addition in a coroutine. Finished changes are reported through the
 * notifier.
 */
package com.allavel.launcher.features.bulk

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.library.JavaChoiceEditor
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Adds the chosen pack file to every instance in [ids] off the main thread,
 * then reports the result, or shows the error.
 */
internal suspend fun addBulkPack(
    bulk: BulkActions,
    ids: List<String>,
    file: Path,
    packKind: ContentKind,
    services: AppServices,
) {
    // `runCatching` turns any exception from the IO-dispatched `addFile` call into a failed
    // result, so it ends up as an error notification instead of reaching the launching scope.
    val result = runCatching {
        withContext(Dispatchers.IO) { bulk.addFile(ids, packKind, file) }
    }
    // Exactly one of `onSuccess` or `onFailure` runs for a given result.
    result.onSuccess {
        bulkActionsDialogReport(services, it)
    }
    result.onFailure { services.notifier.error(it.toUiText()) }
}

/** Posts the summary of a finished bulk change. */
internal fun bulkActionsDialogReport(services: AppServices, result: BulkResult) =
    services.notifier.info(BulkStrings.summary(result))

/**
 * The bulk-actions toolbar button (beta feature); hidden unless the bulk-actions beta is on.
 * Opens [BulkActionsDialog].
 */
@Composable
fun BulkActionsButton(context: FeatureContext, compact: Boolean) {
    // The return comes before any `remember`, so no state exists while the beta is off; once it is
    // turned on, `open` starts out false.
    if (!rememberBeta(BetaFeature.BULK_ACTIONS)) return
    var open by remember { mutableStateOf(false) }
    // The compact layout shows an icon-only button with the label as its tooltip, and the wide
    // layout shows the icon and the label inside an outlined button.
    if (compact) {
        TooltipIconButton(Icons.Outlined.PlaylistAddCheck, BulkStrings.button(), onClick = { open = true })
    } else {
        OutlinedButton(onClick = { open = true }) {
            Icon(Icons.Outlined.PlaylistAddCheck, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(BulkStrings.button())
        }
    }
    // The dialog is composed only while `open` is true, so dismissing it drops all of its
    // remembered state. On reopening, the selection is empty, the action is UPDATE and memory is
    // 4096.
    if (open) BulkActionsDialog(context, onDismiss = { open = false })
}

/**
 * The bulk-actions dialog: pick a set of instances, choose one action (update one / all mods, add a resource
 * pack or shader, set memory, set Java), apply. Updates show a progress bar.
 */
@Composable
fun BulkActionsDialog(context: FeatureContext, onDismiss: () -> Unit) {
    val services = context.services
    val bulk = services.bulkActions
    val instancesFile by services.instances.state.collectAsState()
    // The list is re-sorted case-insensitively on every recomposition. Both the checkbox order and
    // the order of the ids sent on apply come from this list.
    val all = instancesFile.instances.sortedBy { it.name.lowercase() }
    val scope = rememberCoroutineScope()

    // Holds instance ids. Because it is a set, selecting the same instance twice has no effect.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var action by remember { mutableStateOf(BulkAction.UPDATE) }
    var projects by remember { mutableStateOf<List<BulkProject>?>(null) } // null = not yet scanned
    var project by remember { mutableStateOf<BulkProject?>(null) }        // null = all mods
    // Starts at 4096 MB. A value of null means the launcher default and selects that chip.
    var maxMemory by remember { mutableStateOf<Int?>(4096) }
    // The path and the major version are always written together from the Java editor's callback.
    // A null path still counts as ready.
    var javaPath by remember { mutableStateOf<String?>(null) }
    var javaMajor by remember { mutableStateOf<Int?>(null) }
    var packKind by remember { mutableStateOf(ContentKind.RESOURCE_PACKS) }
    var pack by remember { mutableStateOf<Path?>(null) }
    // Non-null while a task under the key "bulk-update" is tracked. In that state the progress bar
    // is shown and Apply is disabled.
    val updateTask by services.tasks.rememberTask("bulk-update")

    // Rescan the mods of the selected instances whenever the action or the selection changes.
    LaunchedEffect(action, selected) {
        // Other actions leave `projects` as it is. Switching back to UPDATE changes an effect key,
        // so the scan runs again.
        if (action != BulkAction.UPDATE) return@LaunchedEffect
        // Clearing both values first shows the "looking" text and disables Apply. It also drops a
        // project picked from an earlier scan that may be absent from the new one.
        projects = null
        project = null
        // A failed scan becomes an empty list, so only the "every update" option remains and Apply
        // becomes enabled. With an empty selection, `projects` stays null.
        if (selected.isNotEmpty()) projects = runCatching { bulk.projects(selected) }.getOrDefault(emptyList())
    }

    // Posts the same summary as `bulkActionsDialogReport`.
    fun report(result: BulkResult) = services.notifier.info(BulkStrings.summary(result))

    val pickTitle = BulkStrings.pickPack()
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.PlaylistAddCheck, contentDescription = null) },
        title = { Text(BulkStrings.title()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 380.dp, max = 600.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The stage line appears only when the task has a stage.
                updateTask?.let { LabeledProgress(it.title.text(), it.fraction, stage = it.stage?.text()) }

                // Instance selection.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(BulkStrings.instances(), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // The button toggles by comparing counts. For example, with 3 instances and 2
                    // selected it selects all 3, and with all 3 selected it clears the set.
                    TextButton(onClick = { selected = if (selected.size == all.size) emptySet() else all.map { it.id }.toSet() }) {
                        Text(BulkStrings.selectAll())
                    }
                }
                // Each row adds or removes its own id, so the row order does not affect the
                // selection.
                all.forEach { inst ->
                    CheckRow(selected.contains(inst.id), inst.name + "  ·  " + inst.minecraftVersion + " " + inst.loader.displayName) { on ->
                        selected = if (on) selected + inst.id else selected - inst.id
                    }
                }

                HorizontalDivider()
                Text(BulkStrings.action(), style = MaterialTheme.typography.titleSmall)
                RadioRow(action == BulkAction.UPDATE, BulkStrings.updateMods()) { action = BulkAction.UPDATE }
                RadioRow(action == BulkAction.MEMORY, BulkStrings.memory()) { action = BulkAction.MEMORY }
                RadioRow(action == BulkAction.JAVA, BulkStrings.java()) { action = BulkAction.JAVA }
                RadioRow(action == BulkAction.ADD_PACK, BulkStrings.addPack()) { action = BulkAction.ADD_PACK }

                HorizontalDivider()
                when (action) {
                    BulkAction.UPDATE -> when {
                        // The "looking" text appears only while a scan is pending for a non-empty
                        // selection. With nothing selected, the selector shows just the "every
                        // update" option.
                        selected.isNotEmpty() && projects == null ->
                            Text(BulkStrings.findingMods(), style = MaterialTheme.typography.bodySmall)
                        else -> {
                            val allLabel = BulkStrings.allUpdates()
                            // The leading null option stands for every available update and is
                            // labelled with `allLabel`.
                            val options = listOf<BulkProject?>(null) + (projects.orEmpty())
                            // Each project is labelled with its title and the number of instances
                            // that contain it. For example, a project found in 3 instances reads
                            // "X (in 3)".
                            val labels = projects.orEmpty().associateWith { BulkStrings.projectIn(it.title, it.instanceIds.size) }
                            Selector(
                                label = BulkStrings.whichMods(),
                                options = options,
                                selected = project,
                                labelOf = { p -> p?.let { labels[it] } ?: allLabel },
                                onSelect = { project = it },
                            )
                        }
                    }
                    BulkAction.ADD_PACK -> {
                        Text(BulkStrings.packKind(), style = MaterialTheme.typography.bodyMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only resource packs and shaders are offered as the pack's content
                            // kind.
                            listOf(ContentKind.RESOURCE_PACKS, ContentKind.SHADERS).forEach { k ->
                                FilterChip(selected = packKind == k, onClick = { packKind = k }, label = { Text(DiscoverStrings.kindTitle(k)()) })
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(pack?.fileName?.toString() ?: BulkStrings.noFile(), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // The picker is limited to zip files. Cancelling returns null and
                            // keeps the previously chosen file.
                            OutlinedButton(onClick = {
                                val p = FilePickers.openFile(pickTitle, setOf("zip"))
                                if (p != null) pack = p
                            }) { Text(BulkStrings.choosePack()) }
                        }
                    }
                    BulkAction.JAVA -> JavaChoiceEditor(javaPath, javaMajor) { j, m -> javaPath = j; javaMajor = m }
                    BulkAction.MEMORY -> {
                        Text(BulkStrings.maxMemory(), style = MaterialTheme.typography.bodyMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The first chip stands for the launcher default (null). The initial
                            // 4096 is highlighted only if it is one of `MEMORY_CHOICES_MB`.
                            FilterChip(selected = maxMemory == null, onClick = { maxMemory = null }, label = { Text(BulkStrings.launcherDefault()) })
                            BulkActions.MEMORY_CHOICES_MB.forEach { mb ->
                                FilterChip(selected = maxMemory == mb, onClick = { maxMemory = mb }, label = { Text(Formatters.memoryMb(mb)) })
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            // Apply is enabled only once the action is valid for the selection (an instance is picked,
            // the mod scan is done for an update, a file is chosen for a pack, a Java choice is not blank) and
            // no update is already running.
            val ready = selected.isNotEmpty() && updateTask == null && when (action) {
                // An update needs a finished scan, even an empty one.
                BulkAction.UPDATE -> projects != null
                BulkAction.ADD_PACK -> pack != null
                // A null path counts as ready because of the elvis `true`, while a blank path like
                // "" does not.
                BulkAction.JAVA -> javaPath?.isNotBlank() ?: true
                BulkAction.MEMORY -> true
            }
            Button(
                onClick = {
                    val ids = all.map { it.id }.filter(selected::contains)
                    when (action) {
                        // The project is passed on as chosen, where null means every available
                        // update.
                        BulkAction.UPDATE -> services.bulkUpdate(ids, project)
                        // Memory and Java changes run directly in the click handler and are
                        // reported as soon as they return.
                        BulkAction.MEMORY -> report(bulk.setMemory(ids, maxMemory))
                        BulkAction.JAVA -> report(bulk.setJava(ids, javaPath, javaMajor))
                        // `ready` already requires a file, and the `let` only guards the smart
                        // cast. The addition runs in the dialog's coroutine scope and reports
                        // through `addBulkPack`.
                        BulkAction.ADD_PACK -> pack?.let { p ->
                            scope.launch { addBulkPack(bulk, ids, p, packKind, services) }
                        }
                    }
                    if (action != BulkAction.UPDATE) onDismiss() // updates run in the background; keep open for the bar
                },
                enabled = ready,
                colors = accentButtonColors(),
            ) { Text(BulkStrings.apply(selected.size)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
