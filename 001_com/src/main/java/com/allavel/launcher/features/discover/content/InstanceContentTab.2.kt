package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.library.ChangeVersionDialog
import com.allavel.launcher.features.safety.VerifiedSource
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.testlab.SafeUpdateChoiceDialog
import com.allavel.launcher.features.testlab.rememberSafeUpdateChoice
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.components.rememberTaskKeys
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch

/**
 * Lists one instance's content files by kind, with filtering, update checks and the dialogs for
 * review, deletion and version changes. The kind, filter and dialog targets are remembered without
 * keys, so they carry over when a different instance is passed to this same call site.
 */
@Composable
fun InstanceContentView(context: FeatureContext, instance: Instance) {
    val content = context.services.content
    val snapshots by content.snapshots.collectAsState()
    // Only the count of matching task keys is used below, to trigger rescans as tasks start or
    // finish.
    val instanceTasks by rememberTaskKeys(context.services.tasks, instance.id) { it == instanceTaskKey(instance) }
    val updateTask by rememberTask(context.services.tasks, InstanceContent.updateKey(instance.id))
    val snapshot = snapshots[instance.id]
    val kind = remember { mutableStateOf(ContentKind.MODS) }
    val filter = remember { mutableStateOf("") }
    // Keyed on the instance id, so switching instance drops any finished or failed update check
    // and starts again from Idle.
    val updateState = remember(instance.id) { mutableStateOf<UpdateState>(UpdateState.Idle) }
    val scanError = remember { mutableStateOf<UiText?>(null) }
    val toDelete = remember { mutableStateOf<ContentFile?>(null) }
    val changing = remember { mutableStateOf<ContentFile?>(null) }
    val scope = rememberCoroutineScope()
    val compact = context.windowSize.isCompact()
    val changingVanilla = remember { mutableStateOf(false) }

    // Rescan whenever the instance or the number of its running tasks changes.
    LaunchedEffect(instance.id, instanceTasks.size) {
        rescan(content, instance, scanError)
    }

    // Locked files are never offered for updates.
    val updates = (updateState.value as? UpdateState.Done)?.updates.orEmpty()
        .filterNot { instance.lockedContent.contains(it.file.lockKey) }
    // Rows look up their pending update by file path; if two updates share a path, the later one
    // wins.
    val updatesByPath = updates.associateBy { it.file.path }

    // Whether the update review dialog is open.
    val reviewing = remember { mutableStateOf(false) }

    val locksOn = rememberBeta(BetaFeature.CONTENT_LOCKS_CHANGELOGS)
    val safeOn = rememberSafeUpdateChoice()
    val choosingSafe = remember { mutableStateOf(false) } // Safe update choice dialog
    val verifyOn = rememberBeta(BetaFeature.VERIFIED_SOURCE)
    // Source names, resolved only while the verified-source beta is on and recomputed
    // whenever the snapshot changes.
    val sourceNames = remember(verifyOn, snapshot) {
        // Identities are read only when verifyOn or the snapshot changes; a change to identities
        // alone is picked up at the next snapshot.
        if (verifyOn) VerifiedSource.namesOf(content.identities.value) else emptyMap()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Toolbar content shared by both layouts below.
        val toolbar: @Composable () -> Unit = {
            toolbarContent(
                compact = compact,
                context = context,
                instance = instance,
                updatesByPath = updatesByPath,
                safeOn = safeOn,
                locksOn = locksOn,
                content = content,
                updateState = updateState,
                scope = scope,
                snapshot = snapshot,
                kind = kind,
                filter = filter,
                updateTask = updateTask,
                choosingSafe = choosingSafe,
                reviewing = reviewing,
                scanError = scanError,
            )
        }
        // Compact strip scrolls horizontally; every other layout wraps onto extra lines.
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { toolbar() }
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) { toolbar() }
        }

        Spacer(Modifier.size(10.dp))

        updateTask?.let {
            LabeledProgress(it.title.text(), it.fraction, Modifier.padding(bottom = 10.dp), it.stage?.text())
        }
        (updateState.value as? UpdateState.Failed)?.let {
            ErrorBanner(it.error.text(), Modifier.padding(bottom = 10.dp)) {
                // Retrying runs a fresh update check, replacing the failed state.
                checkForUpdates(scope, updateState, content, instance)
            }
        }
        // Shown after a completed check that found no updates.
        if (updateState.value is UpdateState.Done && updates.isEmpty()) {
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.TaskAlt, null,
                    tint = MaterialTheme.extended.accent,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(DiscoverStrings.upToDate(), style = MaterialTheme.typography.bodyMedium)
            }
        }
        scanError.value?.let {
            ErrorBanner(it.text(), Modifier.padding(bottom = 10.dp)) {
                // Retrying a scan runs outside the effect, so it does not wait for a task count
                // change.
                scope.launch { rescan(content, instance, scanError) }
            }
        }

        // The vanilla notice appears only on the mods tab, since a vanilla instance has no loader
        // for mods.
        if (kind.value == ContentKind.MODS && instance.loader == LoaderType.VANILLA) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) { vanillaChangeContent(changingVanilla) }
        }

        // A blank filter, including spaces only, keeps every file; otherwise the display name or
        // base name must contain it, ignoring case. For example, "jei" matches a base name of
        // "JEI-1.2.jar". The result is sorted by display name, ignoring case.
        val files = snapshot
            ?.ofKind(kind.value)
            ?.filter {
                filter.value.isBlank() ||
                    it.displayName.contains(filter.value, ignoreCase = true) ||
                    it.baseName.contains(filter.value, ignoreCase = true)
            }
            ?.sortedBy { it.displayName.lowercase() }

        // Three states: no snapshot yet shows the scanning row; no files with a blank filter shows
        // the empty prompt; anything else shows the list, which may be empty when a non-blank
        // filter matches nothing.
        if (snapshot == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(DiscoverStrings.scanning(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (files.isNullOrEmpty() && filter.value.isBlank()) {
            // Lowercased so the kind name reads naturally inside the sentence.
            val kindNameValue = DiscoverStrings.kindTitle(kind.value)().lowercase()
            EmptyState(Icons.Outlined.Widgets, DiscoverStrings.emptyKindTitle(kindNameValue), DiscoverStrings.emptyKindBody()) {
                emptyKindContent(context, instance, kind)
            }
        } else {
            // File list with a draggable scrollbar on the right edge.
            val listState = rememberLazyListState()
            // The weight gives the list the column's remaining height, so the LazyColumn and the
            // scrollbar get a bounded size to fill.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    // End padding keeps the rows clear of the scrollbar.
                    contentPadding = PaddingValues(end = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    fileListContent(
                        files = files, context = context, instance = instance,
                        updatesByPath = updatesByPath, scope = scope,
                        content = content, updateState = updateState,
                        updates = updates, locksOn = locksOn, updateTask = updateTask,
                        toDelete = toDelete, changing = changing,
                        verifyOn = verifyOn, sourceNames = sourceNames,
                    )
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }

    // Safe update choice dialog.
    if (choosingSafe.value && updatesByPath.isNotEmpty()) {
        // Hidden as soon as no unlocked updates remain. Going back resets the state to Idle, which
        // empties the update list.
        SafeUpdateChoiceDialog(
            context = context,
            instance = instance,
            updates = updatesByPath.values.toList(),
            locksOn = locksOn,
            onProceed = { safeChoiceAction(locksOn, content, instance, updatesByPath, reviewing, updateState) },
            onClose = { choosingSafe.value = false },
            onBackFinding = { updateState.value = UpdateState.Idle },
        )
    }

    // Update review dialog; applying resets the update state once done.
    if (reviewing.value && updatesByPath.isNotEmpty()) {
        // Applying resets the state to Idle, which empties updatesByPath and so closes this dialog
        // through the gate above.
        UpdateReviewDialog(
            context = context,
            instance = instance,
            updates = updatesByPath.values.toList(),
            onUpdate = { content.applyUpdates(instance, updatesByPath.values.toList()) { updateState.value = UpdateState.Idle } },
            onDismiss = { reviewing.value = false },
        )
    }

    // Change the vanilla game version.
    if (changingVanilla.value) {
        // Changes the game version for the whole instance. The per-file change below receives the
        // selected file.
        ChangeVersionDialog(context, instance) { changingVanilla.value = false }
    }
    changing.value?.let { ChangeVersionDialog(context, instance, it) { changing.value = null } }
    // Deletion happens only after confirmation. Dismissing clears the target, which closes the
    // dialog.
    toDelete.value?.let { file ->
        ConfirmDialog(
            title = DiscoverStrings.deleteFileTitle(file.displayName),
            message = DiscoverStrings.deleteFileBody(),
            confirmLabel = CommonStrings.delete(),
            dangerous = true,
            onConfirm = { deleteFileAction(content, instance, file, context, scope) },
            onDismiss = { toDelete.value = null },
        )
    }
}
