/*
 * Shows and manages the files installed in one launcher instance: a tab object plugs the view into
 * the instance screen, and the view lists the current kind of content from a shared snapshot map
 * keyed by instance id. A rescan runs whenever the instance or the count of its related background
 * tasks changes, and a failed rescan shows a retry banner. An update check moves a per-instance
 * state from Idle through Checking to Done or Failed; locked files are dropped from the results,
 * and the rest are keyed by file path so that each row can find its own update. The toolbar, the
 * rows and their overflow menus change only shared MutableState holders and fire callbacks, while
 * dialogs at the end of the view react to those holders: safe-source choice, update review,
 * version change and delete confirmation. Disk changes such as toggling, locking and trashing run
 * through launchIo, which moves the work onto the IO dispatcher and sends failures to the
 * notifier.
 */
package com.allavel.launcher.features.discover.content

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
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
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.components.rememberTaskKeys
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.allavel.launcher.content.ContentSnapshot
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.features.safety.SourceVerdict
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.outlined.Upgrade
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.features.discover.ui.icon
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.InstanceDiscoverDestination
import com.allavel.launcher.features.dropinstall.AddFilesButton
import com.allavel.launcher.features.instancetools.ExportModListButton
import com.allavel.launcher.features.modsets.ModSetsButton
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.SearchField
import com.allavel.launcher.ui.components.TooltipIconButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.style.TextOverflow
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.features.trash.launcherTrash
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.DropdownMenuItem
import com.allavel.launcher.features.curseforge.ui.CfProjectDestination
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.features.safety.SourceBadge
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.features.settings.SettingsStrings

/**
 * Onglet de contenu d'une instance.
 */
object InstanceContentTab : InstanceTab {
    /**
     * Key of this tab among the instance tabs; order is the value the tab host ranks it by.
     */
    override val id = "content"
    override val order = 10
    override val title: Tr = DiscoverStrings.content
    override val icon: ImageVector = Icons.Outlined.Widgets

    /**
     * The tab only delegates; all state lives in InstanceContentView, so the view can be composed
     * without the tab object.
     */
    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        InstanceContentView(context = context, instance = instance)
    }
}

/**
 * Builds the whole content screen for one instance and owns all of its state holders; helpers
 * below receive these holders and write to them rather than returning values.
 */
@Composable
fun InstanceContentView(context: FeatureContext, instance: Instance) {
    val content = context.services.content
    // The map holds one snapshot per instance id; before the first scan for this instance finishes
    // there is no entry, and snapshot below is null, which selects the scanning spinner.
    val snapshots by content.snapshots.collectAsState()
    // Keys of running tasks whose key contains the instance id (see matchesInstance); only the
    // size of this set is used, as a trigger for rescans.
    val instanceTasks by context.services.tasks.rememberTaskKeys(instance.id) { matchesInstance(instance, it) }
    // Non-null only while the update-applying task for this instance runs; it marks rows busy and
    // hides both update buttons in the toolbar.
    val updateTask by context.services.tasks.rememberTask(InstanceContent.updateKey(instance.id))
    val snapshot = snapshots[instance.id]
    // Not keyed on the instance, so the selected kind, like the filter below, stays as it is while
    // this view remains in composition even if another instance is passed in.
    val kind = remember { mutableStateOf(ContentKind.MODS) }
    val filter = remember { mutableStateOf("") }
    // Keyed on the instance id so a switch of instance starts again at Idle and never shows
    // updates found for another instance.
    val updateState = remember(instance.id) { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // Null means the last rescan succeeded; a message here shows an error banner with a retry.
    val scanError = remember { mutableStateOf<UiText?>(null) }
    // A non-null file opens the delete confirmation; dismissing sets it back to null.
    val toDelete = remember { mutableStateOf<ContentFile?>(null) }
    // A non-null file opens the per-file version change dialog.
    val changing = remember { mutableStateOf<ContentFile?>(null) }
    val scope = rememberCoroutineScope()
    val compact = context.windowSize.isCompact()
    // True opens the game version dialog offered to vanilla instances on the mods tab.
    val changingVanilla = remember { mutableStateOf(false) }

    // Rescan whenever the instance or the number of its running tasks changes.
    LaunchedEffect(instance.id, instanceTasks.size) {
        // LaunchedEffect cancels and restarts on key change, so when a related task finishes (size
        // 1 to 0) the folder is scanned again and files written by that task appear.
        rescan(content, instance, scanError)
    }

    // Locked files are never offered for updates.
    val updates = (updateState.value as? UpdateState.Done)?.updates.orEmpty()
        .filterNot { instance.lockedContent.contains(it.file.lockKey) }
    // Rows and dialogs look updates up by path string; associateBy keeps the last entry when two
    // updates share a path, so the map can hold fewer items than the list.
    val updatesByPath = updates.associateBy { it.file.path.toString() }

    // Whether the update review dialog is open.
    val reviewing = remember { mutableStateOf(false) }

    // Gates the lock menu entry, the lock badge, the review dialog and the changelog shown under a
    // row.
    val locksOn = rememberBeta(BetaFeature.CONTENT_LOCKS_CHANGELOGS)
    // When on, the update-all button opens the safe-source chooser before anything is applied.
    val safeOn = rememberSafeUpdateChoice()
    val choosingSafe = remember { mutableStateOf(false) } // Safe update choice dialog
    // When on, each row gets a source verdict badge instead of the plain identification pills.
    val verifyOn = rememberBeta(BetaFeature.VERIFIED_SOURCE)
    // Source names, resolved only while the verified-source beta is on and recomputed
    // whenever the snapshot changes.
    val sourceNames = remember(verifyOn, snapshot) {
        // Reads the current value of identities once; the map is rebuilt only when verifyOn or the
        // snapshot changes, not when identities change by themselves.
        if (verifyOn) VerifiedSource.namesOf(content.identities.value) else emptyMap()
    }

    // Header pieces are stacked above the list, which takes whatever height is left.
    Column(modifier = Modifier.fillMaxSize()) {
        // Toolbar content shared by both layouts below.
        val toolbar: @Composable () -> Unit = {
            InstanceContentToolbar(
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
            // The compact layout keeps all toolbar items on one line, and the row scrolls sideways
            // when they do not fit.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { toolbar() }
        } else {
            // Wider layouts wrap toolbar items onto new lines with 8 dp between both items and
            // lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) { toolbar() }
        }

        Spacer(Modifier.size(10.dp))

        // Progress of the running update task, with its stage text when the task reports one.
        updateTask?.let {
            LabeledProgress(it.title.text(), it.fraction, Modifier.padding(bottom = 10.dp), it.stage?.text())
        }
        (updateState.value as? UpdateState.Failed)?.let {
            // The banner's retry runs a fresh check, which sets Checking and drops the failure.
            ErrorBanner(it.error.text(), Modifier.padding(bottom = 10.dp)) {
                checkForUpdates(scope, updateState, content, instance)
            }
        }
        // Shown after a completed check that found no updates.
        if (updateState.value is UpdateState.Done && updates.isEmpty()) {
            // Only Done with nothing left after the lock filter reaches this branch, so a check
            // whose results are all locked also reads as up to date.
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
        // A rescan failure keeps the last snapshot on screen; the banner's retry runs one more
        // rescan in the view's scope.
        scanError.value?.let {
            ErrorBanner(it.text(), Modifier.padding(bottom = 10.dp)) {
                // rescan is suspending, so the click handler starts it in the remembered scope.
                scope.launch { rescan(content, instance, scanError) }
            }
        }

        // Mods need a loader, so a vanilla instance on the mods tab gets a prompt to change its
        // version.
        if (kind.value == ContentKind.MODS && instance.loader == LoaderType.VANILLA) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) { ChangeTargetRow(changingVanilla) }
        }

        // Null while there is no snapshot; otherwise keeps files of the chosen kind whose display
        // or base name contains the filter, ignoring case (filter "sod" keeps "Sodium"), and sorts
        // them by lowercased display name.
        val files = snapshot
            ?.ofKind(kind.value)
            ?.filter {
                filter.value.isBlank() ||
                    it.displayName.contains(filter.value, ignoreCase = true) ||
                    it.baseName.contains(filter.value, ignoreCase = true)
            }
            ?.sortedBy { it.displayName.lowercase() }

        // Three outcomes: no snapshot yet shows a spinner, no files with a blank filter shows the
        // empty state, and anything else shows the list.
        if (snapshot == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(DiscoverStrings.scanning(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (files.isNullOrEmpty() && filter.value.isBlank()) {
            // Reached only with a blank filter; a filter that matches nothing falls through to the
            // list branch and shows an empty list.
            val kindNameValue = DiscoverStrings.kindTitle(kind.value)().lowercase()
            EmptyState(Icons.Outlined.Widgets, DiscoverStrings.emptyKindTitle(kindNameValue), DiscoverStrings.emptyKindBody()) {
                // The empty state's action opens discovery for the current kind.
                ContentTypeButton(context, instance, kind)
            }
        } else {
            // File list with a draggable scrollbar on the right edge.
            val listState = rememberLazyListState()
            // weight(1f) gives the list the Column height left over after the header items.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    // End padding keeps the rows clear of the scrollbar.
                    contentPadding = PaddingValues(end = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row gets the same shared holders and callbacks; only the file differs.
                    contentFileItems(
                        files = files, context = context, instance = instance,
                        updatesByPath = updatesByPath, scope = scope,
                        content = content, updateState = updateState,
                        updates = updates, locksOn = locksOn, updateTask = updateTask,
                        toDelete = toDelete, changing = changing,
                        verifyOn = verifyOn, sourceNames = sourceNames,
                    )
                }
                // The scrollbar reads the same LazyListState as the list, so dragging it scrolls
                // the rows.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }

    // Safe update choice dialog.
    if (choosingSafe.value && updatesByPath.isNotEmpty()) {
        // Shown only while updates remain; onProceed may open the review dialog instead of
        // applying, and onBackFinding resets the check to Idle, which empties updatesByPath and so
        // closes both dialogs.
        SafeUpdateChoiceDialog(
            context = context,
            instance = instance,
            updates = updatesByPath.values.toList(),
            locksOn = locksOn,
            onProceed = { applyAllUpdates(locksOn, content, instance, updatesByPath, reviewing, updateState) },
            onClose = { choosingSafe.value = false },
            onBackFinding = { updateState.value = UpdateState.Idle },
        )
    }

    // Update review dialog; applying resets the update state once done.
    if (reviewing.value && updatesByPath.isNotEmpty()) {
        // Applies every pending update in one call; the completion callback returns the check to
        // Idle, which clears the update list and closes this dialog.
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
        // The vanilla form of the dialog takes no file; closing it clears the flag.
        ChangeVersionDialog(context, instance) { changingVanilla.value = false }
    }
    // The per-file form receives the file chosen from a row menu; closing it clears the holder.
    changing.value?.let { ChangeVersionDialog(context, instance, it) { changing.value = null } }
    // Confirming trashes the file through launchIo, so the disk work runs on the IO dispatcher and
    // failures reach the notifier.
    toDelete.value?.let { file ->
        ConfirmDialog(
            title = DiscoverStrings.deleteFileTitle(file.displayName),
            message = DiscoverStrings.deleteFileBody(),
            confirmLabel = CommonStrings.delete(),
            dangerous = true,
            onConfirm = { trashFile(content, instance, file, context, scope) { s, block -> launchIo(s, context, block) } },
            onDismiss = { toDelete.value = null },
        )
    }
}

/**
 * Plain accessors over Compose state holders; each one only reads or writes value and has no other
 * effect.
 */
private fun readSnapshots(snapshots: State<Map<String, ContentSnapshot>>): Map<String, ContentSnapshot> = snapshots.value

private fun readInstanceTasks(instanceTasks: State<Set<String>>): Set<String> = instanceTasks.value

private fun readUpdateTask(updateTask: State<BackgroundTask?>): BackgroundTask? = updateTask.value

private fun readKind(kind: State<ContentKind>): ContentKind = kind.value

private fun writeKind(
    kind: MutableState<ContentKind>,
    value: ContentKind,
) {
    kind.value = value
}

private fun readFilter(filter: State<String>): String = filter.value

private fun writeFilter(
    filter: MutableState<String>,
    value: String,
) {
    filter.value = value
}

private fun readUpdateState(updateState: State<UpdateState>): UpdateState = updateState.value

private fun writeUpdateState(
    updateState: MutableState<UpdateState>,
    state: UpdateState,
) {
    updateState.value = state
}

private fun readScanError(scanError: State<UiText?>): UiText? = scanError.value

private fun writeScanError(
    scanError: MutableState<UiText?>,
    text: UiText?,
) {
    scanError.value = text
}

private fun readToDelete(toDelete: State<ContentFile?>): ContentFile? = toDelete.value

private fun writeToDelete(
    toDelete: MutableState<ContentFile?>,
    file: ContentFile?,
) {
    toDelete.value = file
}

private fun readChanging(changing: State<ContentFile?>): ContentFile? = changing.value

private fun writeChanging(
    changing: MutableState<ContentFile?>,
    file: ContentFile?,
) {
    changing.value = file
}

// A blokkot az IO-diszpécseren futtatja; a hibát az értesítőn keresztül jelzi.
private fun launchIo(
    scope: CoroutineScope,
    context: FeatureContext,
    block: () -> Unit,
): Job =
    scope.launch {
        try {
            // Runs the blocking file work off the calling thread; exceptions thrown inside
            // withContext are rethrown here and caught below.
            withContext(Dispatchers.IO) { block() }
        } catch (e: Exception) {
            // A failure is turned into a user message and sent to the notifier, so the launched
            // job ends without rethrowing.
            context.services.notifier.error(e.toUiText())
        }
    }

private fun readChangingVanilla(changingVanilla: State<Boolean>): Boolean = changingVanilla.value

private fun writeChangingVanilla(
    changingVanilla: MutableState<Boolean>,
    value: Boolean,
) {
    changingVanilla.value = value
}

// Composable-scopon kívüli suspend-hívás: a content.identify() a Composable térben nem hívható, ezért
// innen indul.
private suspend fun rescan(
    content: InstanceContent,
    instance: Instance,
    scanError: MutableState<UiText?>,
) {
    // Any exception from identify is kept as the scan error instead of escaping the LaunchedEffect
    // or click handler that called rescan.
    try {
        // The error is cleared only after identify returns without throwing.
        content.identify(instance.id)
        writeScanError(scanError, null)
    } catch (e: Exception) {
        // A failed rescan leaves the snapshot untouched; only the banner changes.
        writeScanError(scanError, e.toUiText())
    }
}

/** True when [candidate] mentions the id of [instance]. */
private fun matchesInstance(instance: Instance, candidate: String): Boolean = candidate.contains(instance.id)

/**
 * Plain setter for the kind holder.
 */
private fun selectKind(kindState: MutableState<ContentKind>, kind: ContentKind) {
    kindState.value = kind
}

/** Tab label for a content kind, with the item count appended when it is known. */
@Composable
private fun kindTabLabel(kind: ContentKind, count: Int?) {
    // With count 12 the label reads the kind title followed by " · 12"; a null count, before any
    // snapshot, leaves only the title.
    Text(
        DiscoverStrings.kindTitle(kind)() + (count?.let { " · $it" } ?: ""),
        maxLines = 1,
    )
}

@Composable
private fun kindTabIcon(kind: ContentKind) {
    // The icon comes from the project type of the kind.
    Icon(kind.type.icon(), null, modifier = Modifier.size(18.dp))
}

/**
 * Plain setter for the filter holder.
 */
private fun updateFilter(filterState: MutableState<String>, filter: String) {
    filterState.value = filter
}

/**
 * Update button action: the safe-source chooser or the lock review take precedence;
 * otherwise every pending update is applied right away and the check state is reset.
 */
@Suppress("LongParameterList")
private fun onUpdateClick(
    safeOn: Boolean,
    locksOn: Boolean,
    content: InstanceContent,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    choosingSafe: MutableState<Boolean>,
    reviewing: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
) {
    // Checked in this order, so the safe chooser wins when both betas are on, and updates apply at
    // once only when both are off.
    if (safeOn) {
        choosingSafe.value = true
    } else if (locksOn) {
        reviewing.value = true
    } else {
        content.applyUpdates(instance, updatesByPath.values.toList()) {
            updateState.value = UpdateState.Idle
        }
    }
}

/** Content of the update button: a spinner while checking, the upgrade icon otherwise. */
@Composable
private fun updateButtonContent(updateState: MutableState<UpdateState>) {
    // Spinner and label both follow the Checking state, so they switch together.
    if (updateState.value is UpdateState.Checking) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.Upgrade, null, modifier = Modifier.size(18.dp))
    }
    Spacer(Modifier.width(6.dp))
    Text(
        if (updateState.value is UpdateState.Checking) DiscoverStrings.checkingUpdates()
        else DiscoverStrings.checkUpdates(),
    )
}

/**
 * Starts an update check in the given scope and stores the result in the shared state.
 */
private fun checkForUpdates(
    scope: CoroutineScope,
    updateState: MutableState<UpdateState>,
    content: InstanceContent,
    instance: Instance,
) {
    // Set before launching so the check button disables and shows the spinner at once, before the
    // coroutine starts.
    updateState.value = UpdateState.Checking
    scope.launch {
        // The result replaces Checking: Done with the found updates, or Failed with the error
        // text.
        updateState.value =
            try {
                UpdateState.Done(content.checkUpdates(instance))
            } catch (e: Exception) {
                UpdateState.Failed(e.toUiText())
            }
    }
}

/** Source verdict for [file], or null when source verification is turned off. */
@Suppress("LongParameterList")
private fun verdictOf(
    verifyOn: Boolean,
    sourceNames: Map<String, Pair<ContentProvider, ProviderRef>>,
    content: InstanceContent,
    file: ContentFile,
): SourceVerdict? =
    if (!verifyOn) {
        // No verdict means the row falls back to the identification pills.
        null
    } else {
        // Matching is delegated to content.isSourceMatch with each provider and SHA-1 that
        // VerifiedSource asks about.
        VerifiedSource.of(
            file,
            sourceNames,
        ) { provider, sha1 -> content.isSourceMatch(provider, sha1) }
    }

// Toolbar of the instance content tab: kind chips, filter field, discover, update,
// refresh and folder buttons, plus the beta mod list export and mod sets buttons.
@Composable
private fun InstanceContentToolbar(
    compact: Boolean,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    safeOn: Boolean,
    locksOn: Boolean,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    scope: CoroutineScope,
    snapshot: ContentSnapshot?,
    kind: MutableState<ContentKind>,
    filter: MutableState<String>,
    updateTask: BackgroundTask?,
    choosingSafe: MutableState<Boolean>,
    reviewing: MutableState<Boolean>,
    scanError: MutableState<UiText?>,
) {
    // One chip per ContentKind entry; the count is the number of files of that kind in the
    // snapshot, or null before the first scan.
    ContentKind.entries.forEach { k ->
        val count = snapshot?.ofKind(k)?.size
        FilterChip(
            kind.value == k,
            { kind.value = k },
            { kindTabLabel(k, count) },
            Modifier.height(40.dp),
            leadingIcon = { kindTabIcon(k) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
        )
    }
    // The field writes straight to the shared filter, so the list re-filters on every keystroke.
    SearchField(
        filter.value,
        { filter.value = it },
        DiscoverStrings.filterContent(),
        Modifier.width(if (compact) 180.dp else 220.dp),
    )
    Spacer(Modifier.width(4.dp))
    // Discovery opens for the project type of the selected kind.
    FilledTonalButton(onClick = {
        context.navigator.push(InstanceDiscoverDestination(instance.id, kind.value.type))
    }) {
        Text(DiscoverStrings.addContent())
    }
    AddFilesButton(context, instance)
    // While an update task is running, neither update button is shown.
    if (updateTask != null) {
    } else if (updatesByPath.isNotEmpty()) {
        // The label carries the pending count, for example three updates give updateAll(3).
        AccentButton(
            DiscoverStrings.updateAll(updatesByPath.size),
            {
                // All routing between the safe chooser, review and direct apply happens in
                // onUpdateClick.
                onUpdateClick(
                    safeOn, locksOn, content, instance, updatesByPath,
                    choosingSafe, reviewing, updateState,
                )
            },
            icon = Icons.Outlined.SystemUpdateAlt,
        )
    } else {
        // Only shown when no updates are pending; disabled while a check is running.
        OutlinedButton(
            onClick = { checkForUpdates(scope, updateState, content, instance) },
            enabled = updateState.value != UpdateState.Checking,
        ) {
            updateButtonContent(updateState)
        }
    }
    // A manual rescan; errors land in the scan error banner.
    TooltipIconButton(Icons.Outlined.Refresh, DiscoverStrings.refresh(), {
        scope.launch { rescan(content, instance, scanError) }
    })
    // Opens the folder of the currently selected kind, not the instance root.
    TooltipIconButton(Icons.Outlined.FolderOpen, CommonStrings.openFolder(), {
        DesktopIntegration.openFolder(content.folder(instance.id, kind.value))
    })
    // The export button is shown only while its beta is on.
    if (rememberBeta(BetaFeature.MODLIST_EXPORT)) {
        ExportModListButton(context, instance, snapshot)
    }
    // Mod sets are offered on the mods tab only.
    if (kind.value == ContentKind.MODS) {
        ModSetsButton(context, instance)
    }
}

/**
 * Runs the given toolbar content inside a FlowRow scope.
 */
@Composable
private fun FlowRowScope.toolbarFlowRow(toolbar: @Composable () -> Unit) {
    toolbar()
}

/**
 * Vanilla notice with a button that sets the flag opening the game version dialog.
 */
@Composable
private fun ChangeTargetRow(
    changingVanilla: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) lets the notice text take the width the button does not use.
        Text(
            text = DiscoverStrings.modsNeedLoader(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        FilledTonalButton(onClick = { changingVanilla.value = true }) {
            Text(DiscoverStrings.changeVersion())
        }
    }
}

/**
 * Empty-state action opening discovery for the selected kind.
 */
@Composable
private fun ContentTypeButton(
    context: FeatureContext,
    instance: Instance,
    kind: MutableState<ContentKind>,
) {
    FilledTonalButton(onClick = {
        context.navigator.push(
            InstanceDiscoverDestination(instance.id, kind.value.type)
        )
    }) {
        Text(DiscoverStrings.addContent())
    }
}

/**
 * Adds one list item per file; a null list adds none.
 */
private fun LazyListScope.contentFileItems(
    files: List<ContentFile>?,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    scope: CoroutineScope,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    updates: List<ContentUpdate>,
    locksOn: Boolean,
    updateTask: BackgroundTask?,
    toDelete: MutableState<ContentFile?>,
    changing: MutableState<ContentFile?>,
    verifyOn: Boolean,
    sourceNames: Map<String, Pair<ContentProvider, ProviderRef>>,
) {
    // Rows are keyed by file path so their state follows the file when the list changes.
    items(files ?: emptyList(), key = { it.path.toString() }) { file ->
        ContentFileItem(
            file,
            context,
            instance,
            updatesByPath,
            scope,
            content,
            updateState,
            updates,
            locksOn,
            updateTask,
            toDelete,
            changing,
            verifyOn,
            sourceNames,
        )
    }
}

/**
 * Derives this file's update, lock state and verdict, and binds the shared callbacks to this file.
 */
@Composable
private fun ContentFileItem(
    file: ContentFile,
    context: FeatureContext,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    scope: CoroutineScope,
    content: InstanceContent,
    updateState: MutableState<UpdateState>,
    updates: List<ContentUpdate>,
    locksOn: Boolean,
    updateTask: BackgroundTask?,
    toDelete: MutableState<ContentFile?>,
    changing: MutableState<ContentFile?>,
    verifyOn: Boolean,
    sourceNames: Map<String, Pair<ContentProvider, ProviderRef>>,
) {
    val path = file.path.toString()
    // Null when this file has no pending update or the update was dropped as locked.
    val update = updatesByPath[path]
    // busy is true while any update task runs for the instance, which disables the switch, the
    // update button and the change-version and delete entries.
    ContentRow(
        context = context,
        instance = instance,
        file = file,
        update = update,
        busy = updateTask != null,
        onToggle = { enabled -> launchIo(scope, context) { content.setEnabled(instance.id, file, enabled) } },
        onDelete = { toDelete.value = file },
        onChangeVersion = { changing.value = file },
        onUpdate = { u ->
            // Only this file's update is applied; the callback drops it from the shared update
            // state.
            content.applyUpdates(instance, listOf(u)) { updateState.value = UpdateState.Done(updates - u) }
        },
        locked = instance.lockedContent.contains(file.lockKey),
        locksOn = locksOn,
        onLock = { locked -> launchIo(scope, context) { context.services.instances.setContentLocked(instance.id, file.lockKey, locked) } },
        verdict = verdictOf(verifyOn, sourceNames, content, file),
    )
}

// Locked instances open the review step instead of applying the updates directly.
private fun applyAllUpdates(
    locksOn: Boolean,
    content: InstanceContent,
    instance: Instance,
    updatesByPath: Map<String, ContentUpdate>,
    reviewing: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
) {
    // With locks on, proceeding from the safe chooser goes to the review dialog; otherwise all
    // updates apply and the check resets to Idle.
    if (locksOn) {
        reviewing.value = true
    } else {
        content.applyUpdates(instance, updatesByPath.values.toList()) {
            updateState.value = UpdateState.Idle
        }
    }
}

/**
 * Moves a file to the trash on the IO path and, when the launcher trash is enabled, offers an undo
 * toast that restores it.
 */
private fun trashFile(
    content: InstanceContent,
    instance: Instance,
    file: ContentFile,
    context: FeatureContext,
    scope: CoroutineScope,
    io: (CoroutineScope, () -> Unit) -> Job,
) {
    // The io function given here is launchIo in this view, so an exception from trash skips the
    // toast and goes to the notifier.
    io(scope) {
        // The value returned by trash is kept for the undo callback, which hands it back to
        // restoreTrashedFile.
        val trashed = content.trash(instance.id, file)
        val trash = context.services.launcherTrash
        // With the trash turned off, no undo toast is shown after removal.
        if (trash.enabled) {
            trash.undoToast(UiText.of(TrashStrings.removed, file.displayName)) {
                restoreTrashedFile(content, instance, trashed, file)
            }
        }
    }
}

/**
 * Label of the row update button: an icon and "update to" text with the target version, cut to 140
 * dp with an ellipsis.
 */
@Composable
private fun RowScope.UpdateAvailableLabel(update: ContentUpdate) {
    Icon(
        imageVector = Icons.Outlined.SystemUpdateAlt,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.extended.accent,
    )
    Spacer(Modifier.width(6.dp))
    val updateTo = DiscoverStrings.updateTo
    val os = arrayOf<Any>(update.latest.versionNumber)
    // updateTo is called with a spread array holding only the latest version number.
    val label = updateTo(*os)
    Text(
        text = label,
        modifier = Modifier.width(140.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Closes the menu, then opens the in-app project page for the matched project with "library"
 * passed as the last argument.
 */
private fun openLibraryProject(
    context: FeatureContext,
    match: ProviderRef,
    file: ContentFile,
    instance: Instance,
    menu: MutableState<Boolean>,
) {
    menu.value = false
    context.navigator.push(
        ProjectDestination(match.projectId, file.kind.type, instance.id, "library")
    )
}

/**
 * Closes the menu and opens the project page in the system browser.
 */
private fun openModrinthPage(
    type: ProjectType,
    match: ProviderRef,
    menu: MutableState<Boolean>,
) {
    menu.value = false
    val apiName = type.apiName
    // The slug is used when present; otherwise the project id stands in its place in the URL.
    val slug = match.slug ?: match.projectId
    DesktopIntegration.openUrl(ModrinthClient.projectUrl(apiName, slug))
}

/**
 * Closes the menu and opens the in-app CurseForge project page.
 */
private fun openCfProjectPage(
    cfMatch: ProviderRef,
    menu: MutableState<Boolean>,
    context: FeatureContext,
    file: ContentFile,
    instance: Instance,
) {
    setMenuExpanded(menu, false)
    // The destination needs a numeric id; a projectId that does not parse as Int only closes the
    // menu.
    cfMatch.projectId.toIntOrNull()?.let { projectId ->
        context.navigator.push(
            CfProjectDestination(
                projectId,
                file.kind.type,
                instance.id,
                "library",
            ),
        )
    }
}

/**
 * Closes the menu and opens the given URL in the system browser.
 */
private fun openWebsite(
    url: String,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    DesktopIntegration.openUrl(url)
}

/**
 * Closes the menu before calling back, so the version dialog opens with the menu already shut.
 */
private fun changeVersion(
    onChangeVersion: () -> Unit,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    onChangeVersion()
}

/**
 * The label names the action: unlock for a locked file, lock otherwise.
 */
@Composable
private fun lockLabel(locked: Boolean) {
    Text(
        if (locked) ContentUpdateStrings.unlockVersion() else ContentUpdateStrings.lockVersion(),
    )
}

/**
 * Closes the menu and asks for the opposite of the current lock state.
 */
private fun toggleLock(
    onLock: (Boolean) -> Unit,
    locked: Boolean,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    onLock(!locked)
}

@Composable
private fun lockIcon(locked: Boolean) {
    // The icon shows the state the action leads to: an open lock for a locked file.
    Icon(
        if (locked) Icons.Outlined.LockOpen else Icons.Outlined.Lock,
        contentDescription = null,
    )
}

/**
 * Closes the menu and opens the directory that holds the file.
 */
private fun openFolder(
    file: ContentFile,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    DesktopIntegration.openFolder(file.path.parent)
}

/**
 * Closes the menu, then asks for deletion; the actual removal waits for the confirm dialog.
 */
private fun deleteClick(
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    setMenuExpanded(menu, false)
    onDelete()
}

/**
 * Builds the row's overflow entries; each handler closes the menu through the shared menu state
 * before acting.
 */
@Composable
private fun ColumnScope.contentRowMenu(
    match: ProviderRef?,
    context: FeatureContext,
    file: ContentFile,
    instance: Instance,
    type: ProjectType,
    cfMatch: ProviderRef?,
    busy: Boolean,
    onChangeVersion: () -> Unit,
    locksOn: Boolean,
    onLock: (Boolean) -> Unit,
    locked: Boolean,
    onDelete: () -> Unit,
    menu: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Entries for a row matched on a provider.
    match?.let { match ->
        DropdownMenuItem(
            text = { Text(DiscoverStrings.viewProject()) },
            onClick = remember(context, match, file, instance) {
                {
                    // Remembered against its inputs so the lambda is reused while they stay the
                    // same.
                    openLibraryProject(context, match, file, instance, menu)
                }
            },
            leadingIcon = { Icon(Icons.Outlined.LibraryBooks, contentDescription = null) },
        )
        // Opens the Modrinth page for the match using the project type's API name.
        DropdownMenuItem(
            text = { Text(DiscoverStrings.openOnModrinth()) },
            onClick = remember(type, match) {
                {
                    openModrinthPage(type, match, menu)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
        )
    }
    // CurseForge-matched row without a provider match: open its project page.
    if (match == null && cfMatch != null) {
        // The CurseForge entries appear only when there is no Modrinth-side match.
        DropdownMenuItem(
            text = { Text(CurseForgeStrings.openOnCurseForge()) },
            onClick = remember(cfMatch, context, file, instance) {
                {
                    openCfProjectPage(cfMatch, menu, context, file, instance)
                }
            },
            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
        )
        // The project's own website, when it has one.
        cfMatch.websiteUrl?.takeIf { it.isNotBlank() }?.let { website ->
            DropdownMenuItem(
                text = { Text(SettingsStrings.website()) },
                onClick = remember(website) { { openWebsite(website, menu) } },
                leadingIcon = { Icon(Icons.Outlined.Public, contentDescription = null) },
            )
        }
    }
    // A version change needs an identified project from either provider; unidentified files get no
    // entry.
    if (match != null || cfMatch != null) {
        // Disabled while an update task runs for the instance.
        DropdownMenuItem(
            text = { Text(DiscoverStrings.changeVersion()) },
            onClick = remember(onChangeVersion) { { changeVersion(onChangeVersion, menu) } },
            leadingIcon = { Icon(Icons.Outlined.SwapHoriz, contentDescription = null) },
            enabled = !busy,
        )
    }
    // The lock entry exists only while the lock beta is on.
    if (locksOn) {
        DropdownMenuItem(
            text = { lockLabel(locked) },
            onClick = remember(onLock, locked) { { toggleLock(onLock, locked, menu) } },
            leadingIcon = { lockIcon(locked) },
        )
    }
    // Always present, whether or not the file was identified.
    DropdownMenuItem(
        text = { Text(DiscoverStrings.showInFolder()) },
        onClick = remember(file) { { openFolder(file, menu) } },
        leadingIcon = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
    )
    // Disabled while busy so a file cannot be removed while the update task runs.
    DropdownMenuItem(
        text = { Text(DiscoverStrings.deleteFile()) },
        onClick = remember(onDelete) { { deleteClick(onDelete, menu) } },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        enabled = !busy,
    )
}

/**
 * One card per file: icon, title and details, optional update button, enable switch and overflow
 * menu, plus the pending changelog when locks are on.
 */
@Composable
private fun ContentRow(
    context: FeatureContext,
    instance: Instance,
    file: ContentFile,
    update: ContentUpdate?,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onChangeVersion: () -> Unit,
    onUpdate: (ContentUpdate) -> Unit,
    locked: Boolean,
    locksOn: Boolean,
    onLock: (Boolean) -> Unit,
    verdict: SourceVerdict?,
    modifier: Modifier = Modifier,
) {
    // match and cfMatch are the two provider identifications; either can be null, and rows with
    // both use match for links and version.
    val match = file.match
    val cfMatch = file.curseforge
    val type = file.kind.type
    val compact = context.windowSize.isCompact()
    // The menu state is local to each row, and the menu helpers receive the holder so they can
    // close it.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    Card(modifier = modifier) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The Modrinth icon is preferred, then CurseForge, then whatever ProjectIcon
                    // shows for a null URL with the type.
                    ProjectIcon(match?.iconUrl ?: cfMatch?.iconUrl, 40.dp, file.kind.type)
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A non-blank CurseForge title is preferred over the file's display name.
                        Text(
                            text = cfMatch?.title?.takeIf { it.isNotBlank() } ?: file.displayName,
                            style = MaterialTheme.typography.titleSmall,
                            color = if (file.enabled) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // Lock badge next to the title while the file is locked and locks are in use.
                        if (locked && locksOn) {
                            Spacer(Modifier.width(6.dp))
                            Tooltip(ContentUpdateStrings.lockedHint()) {
                                Icon(
                                    Icons.Outlined.Lock,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                    // Prefers a non-blank version from match, then from cfMatch; null when neither
                    // has one.
                    val version = (match?.versionNumber?.takeIf { it.isNotBlank() }
                        ?: cfMatch?.versionNumber?.takeIf { it.isNotBlank() })
                    // The size is only shown for files that were hashed.
                    val size = if (file.sha1 != null) Formatters.bytes(file.size) else null
                    // For version "1.2.0", base name "sodium.jar" and a hashed size, the line
                    // joins all three with " · "; distinct drops a repeated value, such as a
                    // version equal to the base name.
                    val line = listOfNotNull(version, file.baseName, size).distinct().joinToString("  ·  ")
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Badges are left out in compact windows to save height.
                    if (!compact) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.padding(top = 2.dp),
                        ) {
                            // Only the first matching case shows: unhashed files are folder packs,
                            // then the verdict, then the CurseForge-only pill, then not
                            // identified; a file identified without a verdict gets none of them.
                            when {
                                file.sha1 == null ->
                                    Pill(DiscoverStrings.folderPack(), icon = Icons.Outlined.Folder)
                                verdict != null ->
                                    SourceBadge(verdict)
                                match == null && cfMatch != null ->
                                    Pill(CurseForgeStrings.fromCurseForge())
                                match == null ->
                                    Pill(DiscoverStrings.notIdentified())
                            }
                            // The disabled pill can appear together with any badge above.
                            if (!file.enabled) Pill(DiscoverStrings.disabled())
                        }
                    }
                }
                if (update != null) {
                    // Compact windows use an icon button whose tooltip carries the target version;
                    // wider ones use a labelled button.
                    if (compact) {
                        TooltipIconButton(
                            icon = Icons.Outlined.SystemUpdateAlt,
                            tooltip = DiscoverStrings.updateTo(update.latest.versionNumber),
                            onClick = { onUpdate(update) },
                            color = MaterialTheme.extended.accent,
                            enabled = !busy,
                        )
                    } else {
                        OutlinedButton(onClick = { onUpdate(update) }, enabled = !busy) {
                            UpdateAvailableLabel(update)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // Toggling calls onToggle, which writes the change through launchIo.
                Switch(file.enabled, onCheckedChange = onToggle, enabled = !busy)
                Box {
                    // Opening the menu only sets the local flag; DropdownMenu below reads it.
                    TooltipIconButton(Icons.Outlined.MoreVert, CommonStrings.more(), onClick = { menu = true })
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        contentRowMenu(match, context, file, instance, type, cfMatch, busy, onChangeVersion, locksOn, onLock, locked, onDelete, menuState)
                    }
                }
            }
            // Changelog of the pending update, shown under the row while locks are in use.
            if (update != null && locksOn) {
                // A start padding of 64 dp equals the 12 dp row padding plus the 40 dp icon plus
                // the 12 dp spacer, so the changelog lines up under the title column.
                Column(modifier = Modifier.padding(start = 64.dp, end = 12.dp, bottom = 6.dp)) {
                    UpdateChangelogSection(context, instance, update)
                }
            }
    }
}

/** Opens or closes a row's overflow menu. */
private fun setMenuExpanded(menu: MutableState<Boolean>, expanded: Boolean) {
    // Writes the overflow menu's open flag.
    menu.value = expanded
}

/** The background-task key of applying updates to [instanceId], as [InstanceContent.applyUpdates] launches it. */
private fun InstanceContent.Companion.updateKey(instanceId: String): String = "content-updates:$instanceId"
