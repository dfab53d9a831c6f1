/*
 * Renders the worlds tab for one game instance: a header row of actions, a progress bar while an
 * automatic backup runs, and then a spinner, an error banner, an empty state, or a scrollable list
 * of world cards followed by cards for backups whose world folder is gone. WorldsView loads the
 * worlds and their backups on the IO dispatcher through produceState. It reloads when the
 * instance, the module revision, a manual tick or the number of matching background tasks changes.
 * Two MutableState objects, the open dialog and the set of expanded folders, are passed down
 * through worldsViewItems to each WorldCard, so rows can open a dialog or toggle their backups.
 * WorldsView then reads the dialog state and shows the matching confirm or editor dialog. act runs
 * a suspend block in a given scope and reports any non-cancellation exception through the
 * notifier.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.hosting.extras.InstanceVoiceButton
import com.allavel.launcher.features.hosting.worldserver.WorldServerDialog
import com.allavel.launcher.features.hosting.worldserver.WorldServerStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.worlds.maps.AdventureMapsDestination
import com.allavel.launcher.features.worlds.maps.MapStrings
import com.allavel.launcher.features.worlds.stats.WorldStatsDestination
import com.allavel.launcher.features.worlds.stats.WorldStatsStrings
import com.allavel.launcher.game.world.AutoBackupSettings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.plural
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.components.rememberTaskKeys
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.components.Formatters
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.world.WorldInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.ui.unit.Dp

/**
 * Collects several state sources into one screen: module revision, background task keys,
 * auto-backup settings and task, and a local reload counter. It branches the body on the load
 * result, then draws whichever auto-backup or world dialog is currently requested.
 */
@Composable
internal fun WorldsView(context: FeatureContext, instance: Instance) {
    val services = context.services
    val module = services.worlds
    // The revision is a produceState key, so any change the module publishes re-runs the loader
    // below.
    val revision by module.revision.collectAsState()
    // Tareas de mundos en segundo plano: la vista se recarga cuando cambian.
    val worldTasks by services.tasks.rememberTaskKeys(instance.id) {
        it.startsWith("worlds:$instance")
    }
    // Bumped by the refresh button and by the error banner's retry; as a loader key, each
    // increment forces a fresh load even when nothing else changed.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Tarjeta de copias desplegada; se colapsa al cambiar de instancia.
    var expandedKey by remember(instance.id) { mutableStateOf<String?>(null) }
    // Kept as the MutableState object, not only as a delegate, so the list rows can write
    // dialog.value directly while this function reads the same state through `dialog`. It is
    // remembered without keys, unlike the expansion state.
    val dialogState = remember { mutableStateOf<WorldDialog?>(null) }
    var dialog by dialogState
    // Cards whose backups are shown; collapsed when the instance changes.
    val expandedSet = remember(instance.id) { mutableStateOf(setOf<String>()) }
    // Estadísticas: visibilidad por funcionalidad beta.
    val statsEnabled = rememberBeta(BetaFeature.WORLD_STATS)
    // Auto-backups: el botón depende de la funcionalidad beta.
    val autoBackupsEnabled = rememberBeta(BetaFeature.AUTO_BACKUPS)
    // True while the auto-backup settings dialog is shown; only the header button sets it and only
    // the dialog's dismiss clears it.
    var autoBackupsOpen by remember { mutableStateOf(false) }
    val autoState by module.autoBackups.state.collectAsState()
    // Falls back to default settings when the instance has no entry yet, so the button's active
    // flag and the dialog's initial values always exist.
    val autoSettings = autoState.instances[instance.id] ?: AutoBackupSettings()
    // Null when no task runs under this instance's auto-backup key; non-null drives the progress
    // bar below.
    val autoTask by services.tasks.rememberTask(AutoBackupService.taskKey(instance.id))
    val scope = rememberCoroutineScope()

    // A null value means loading; the Result distinguishes success from failure. Only the size of
    // the task key set is a key, so a task starting or finishing triggers a reload, while one task
    // replacing another at the same count does not.
    val data by produceState<Result<WorldsData>?>(
        initialValue = null,
        instance.id, revision, reloadTick, worldTasks.size,
    ) {
        // runCatching turns any thrown exception into a failed Result, which the body shows as an
        // error banner instead of crashing the composition.
        value = runCatching { withContext(Dispatchers.IO) { module.loadWorldsData(instance) } }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Null both while loading and after a failure, which leaves the world count text blank in
        // those states.
        val loaded = data?.getOrNull()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = loaded?.worlds?.size?.let { WorldsStrings.count.plural(it, WorldsStrings.countOne) } ?: "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (rememberBeta(BetaFeature.ADVENTURE_MAPS)) {
                TooltipIconButton(
                    Icons.Outlined.Map,
                    MapStrings.button(),
                    { context.navigator.push(AdventureMapsDestination(instance.id, "library")) },
                )
            }
            if (statsEnabled) {
                // Entrada al panel de estadísticas.
                TooltipIconButton(
                    Icons.Outlined.BarChart,
                    WorldStatsStrings.openAll(),
                    { context.navigator.push(WorldStatsDestination(instance.id, null, instance.name)) },
                )
            }
            // Botón de auto-backups con indicador de activo.
            if (autoBackupsEnabled) {
                // The active flag lets the button show whether automatic backups are currently
                // switched on for this instance.
                TooltipIconButton(
                    Icons.Outlined.Schedule,
                    AutoBackupStrings.button(),
                    { autoBackupsOpen = true },
                    active = autoSettings.active,
                )
            }
            // Botón de llamada de voz (solo con la funcionalidad beta activa).
            if (rememberBeta(BetaFeature.VOICE_CHAT)) {
                InstanceVoiceButton(context, instance)
            }
            // Only increments the counter; the reload itself happens through produceState's keys.
            TooltipIconButton(
                Icons.Outlined.Refresh,
                WorldsStrings.refresh(),
                { reloadTick++ },
            )
            // Opens the "saves" subfolder of the instance's game directory in the desktop file
            // manager.
            TooltipIconButton(
                Icons.Outlined.FolderOpen,
                WorldsStrings.openSaves(),
                { DesktopIntegration.openFolder(module.gameDir(instance.id).resolve("saves")) },
            )
        }
        // Copia automática en curso.
        autoTask?.let { task ->
            LabeledProgress(
                text = task.title.text(),
                fraction = task.fraction,
                modifier = Modifier.padding(bottom = 8.dp),
                detail = task.stage?.text(),
            )
        }

        // Copied to a local val so the when branches can smart-cast and test the same snapshot of
        // the state.
        val current = data
        when {
            current == null -> {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
            // isFailure guarantees exceptionOrNull returns an exception, so the non-null assertion
            // holds in this branch.
            current.isFailure -> ErrorBanner(
                WorldsStrings.loadError(current.exceptionOrNull()!!.toUiText().text()),
                onRetry = { reloadTick++ },
            )
            else -> {
                // Destructures the loaded data into the world list and a backup map keyed by world
                // folder name.
                val (worlds, backupMap) = current.getOrThrow()
                // Backups whose key matches no world folder. Example: folders {"A","B"} and backup
                // keys {"A","C"} give orphans {"C"}. Each key is compared against every world.
                val orphanKeys = backupMap.filterKeys { key -> worlds.none { it.folder == key } }
                // The empty state appears only when there are neither worlds nor orphaned backups;
                // orphans alone still produce a list.
                if (worlds.isEmpty() && orphanKeys.isEmpty()) {
                    EmptyState(
                        icon = Icons.Outlined.Public,
                        title = WorldsStrings.empty(),
                        body = WorldsStrings.emptyBody(),
                    )
                } else {
                    // Created inside this branch, so scroll position exists only while the list is
                    // on screen.
                    val listState = rememberLazyListState()
                    // weight(1f) lets the list take the height left under the header and progress
                    // bar, and the Box hosts the scrollbar over it.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The end padding keeps the last column of content clear of the scrollbar
                        // drawn at the right edge.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(end = 12.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Passes the shared expansion and dialog states down, so cards and
                            // orphan rows change them without callbacks back into this function.
                            worldsViewItems(worlds, orphanKeys, context, instance, backupMap, expandedSet, scope, services, dialogState)
                        }
                        // Uses the same listState as the LazyColumn, so the scrollbar tracks and
                        // drives the list's scroll.
                        VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                    }
                }
            }
        }
    }

    // onSave stores the new settings in the auto-backup module for this instance; closing the
    // dialog is left to onDismiss.
    if (autoBackupsOpen) {
        AutoBackupDialog(
            instance = instance,
            initial = autoSettings,
            onSave = { newSettings -> module.autoBackups.setSettings(instance.id, newSettings) },
            onDismiss = { autoBackupsOpen = false },
        )
    }

    // Read once here and used to format backup dates in the restore and delete-backup dialog
    // bodies.
    val lang = LocalLanguage.current
    // Exactly one dialog shows, chosen by the WorldDialog subtype, and null shows none. World and
    // backup deletion run as coroutines in the composition scope, while restore calls the module
    // directly. Every branch clears the state only through onDismiss.
    when (val d = dialog) {
        null -> Unit
        is WorldDialog.Delete -> ConfirmDialog(
            title = WorldsStrings.deleteTitle(d.world.name),
            body = WorldsStrings.deleteBody(),
            confirmLabel = CommonStrings.delete(),
            destructive = true,
            onConfirm = {
                scope.launch { DeleteWorldAction(module, instance, d, services) }
            },
            onDismiss = { dialog = null },
        )
        is WorldDialog.Restore -> ConfirmDialog(
            title = WorldsStrings.restoreTitle(),
            body = WorldsStrings.restoreBody(d.name, formatDateTime(d.backup.createdAt, lang)),
            confirmLabel = WorldsStrings.restore(),
            onConfirm = { module.restore(instance, d.backup, d.name) },
            onDismiss = { dialog = null },
        )
        is WorldDialog.DeleteBackup -> ConfirmDialog(
            title = WorldsStrings.deleteBackupTitle(),
            body = WorldsStrings.deleteBackupBody(formatDateTime(d.backup.createdAt, lang)),
            confirmLabel = CommonStrings.delete(),
            destructive = true,
            onConfirm = {
                scope.launch { DeleteBackupAction(module, instance, d) }
            },
            onDismiss = { dialog = null },
        )
        is WorldDialog.Copy -> CopyWorldDialog(
            context = context,
            instance = instance,
            world = d.world,
            onDismiss = { dialog = null },
        )
        is WorldDialog.AddDatapack -> AddDatapackDialog(
            context = context,
            instance = instance,
            folder = d.world.folder,
            worldName = d.world.name,
            onDismiss = { dialog = null },
        )
        is WorldDialog.ToServer -> WorldServerDialog(
            context = context,
            instance = instance,
            worldFolder = d.world.folder,
            worldName = d.world.name,
            onDismiss = { dialog = null },
        )
    }
}

// Lists saved world backups, each row with a restore button and a delete action.
@Composable
internal fun BackupList(
    backups: List<WorldBackup>,
    onRestore: (WorldBackup) -> Unit,
    onDelete: (WorldBackup) -> Unit,
) {
    // Read once so each row formats its timestamp in the current language.
    val language = LocalLanguage.current
    Column {
        // One row per backup in list order; an empty list yields an empty Column with no
        // placeholder.
        backups.forEach { backup ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Backup,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the date absorb spare width and pushes size, restore and delete
                // to the right edge.
                Text(
                    formatDateTime(backup.createdAt, language), modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    Formatters.bytes(backup.sizeBytes),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // Restore and delete only hand the backup to the caller's callbacks; the list
                // itself changes nothing.
                TextButton(onClick = { onRestore(backup) }) { Text(WorldsStrings.restore()) }
                TooltipIconButton(Icons.Outlined.DeleteOutline, CommonStrings.delete(), { onDelete(backup) })
            }
        }
    }
}

// Helpers of the worlds tab: the world card's dropdown menu, the world list content
// and the launcher for world actions.
@Composable
internal fun worldCardMenuItems(
    world: WorldEntry,
    info: WorldInfo?,
    menu: MutableState<Boolean>,
    onDialog: (WorldDialog) -> Unit,
): Unit {
    // Every item first sets menu.value to false to close the dropdown, then acts. The click
    // lambdas are remembered by onDialog and world, so they are rebuilt only when those change.
    DropdownMenuItem(
        text = { Text(WorldsStrings.copyTo()) },
        onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.Copy(world)) } },
        leadingIcon = { Icon(Icons.Outlined.ContentCopy, contentDescription = null) },
    )
    // Opens the world's own directory directly rather than through a dialog, so its lambda depends
    // only on world.
    DropdownMenuItem(
        text = { Text(WorldsStrings.openWorldFolder()) },
        onClick = remember(world) { { menu.value = false; DesktopIntegration.openFolder(world.dir) } },
        leadingIcon = { Icon(Icons.Outlined.FolderOpen, contentDescription = null) },
    )
    // Converting a world to a server needs the beta switch and readable level data.
    if (rememberBeta(BetaFeature.WORLD_TO_SERVER) && info != null) {
        DropdownMenuItem(
            text = { Text(WorldServerStrings.turnIntoServer()) },
            onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.ToServer(world)) } },
            leadingIcon = { Icon(Icons.Outlined.Dns, contentDescription = null) },
        )
    }
    // Only requests the confirm dialog; the deletion itself is started from WorldsView after
    // confirmation.
    DropdownMenuItem(
        text = { Text(WorldsStrings.deleteWorld()) },
        onClick = remember(onDialog, world) { { menu.value = false; onDialog(WorldDialog.Delete(world)) } },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
    )
}

/**
 * The pair holds a folder name and its backups. Restore passes that folder name along as the
 * target, while deleting a backup needs only the backup.
 */
@Composable
private fun orphanEntryContent(
    entry: Pair<String, List<WorldBackup>>,
    onDialog: (WorldDialog) -> Unit,
): Unit {
    OrphanBackupsCard(
        folder = entry.first,
        set = entry.second,
        onRestore = { onDialog(WorldDialog.Restore(entry.first, it)) },
        onDeleteBackup = { onDialog(WorldDialog.DeleteBackup(it)) },
    )
}

/**
 * Not a composable: it adds one keyed item per world, then an optional header and one item per
 * orphaned folder, in that order.
 */
private fun LazyListScope.worldsViewItems(
    worlds: List<WorldEntry>,
    orphans: Map<String, List<WorldBackup>>,
    context: FeatureContext,
    instance: Instance,
    backups: Map<String, List<WorldBackup>>,
    expanded: MutableState<Set<String>>,
    scope: CoroutineScope,
    services: AppServices,
    dialog: MutableState<WorldDialog?>,
) {
    // Keying by folder ties each card's remembered state to its folder across reloads; folder
    // names must be unique because LazyColumn rejects duplicate keys.
    items(worlds, key = { it.folder }) { world ->
        WorldCard(
            context = context,
            instance = instance,
            world = world,
            backups = backups[world.folder].orEmpty(),
            expanded = expanded,
            scope = scope,
            services = services,
            onDialog = { dialog.value = it },
        )
    }
    // Backups whose world folder no longer exists are listed after the worlds.
    if (orphans.isNotEmpty()) {
        item("orphans") {
            Text(WorldsStrings.orphanBackups())
        }
        // The "orphan:" prefix keeps these keys distinct from world-card keys, which are bare
        // folder names.
        items(orphans.toList(), key = { "orphan:" + it.first }) { entry ->
            orphanEntryContent(entry) { dialog.value = it }
        }
    }
}

/**
 * Returns the Job so callers can cancel or join it. CancellationException is rethrown so
 * cancelling the scope still ends the coroutine normally instead of being reported. Any other
 * Exception is shown through the notifier as UI text; Throwables that are not Exceptions are not
 * caught here.
 */
internal fun act(
    scope: CoroutineScope,
    services: AppServices,
    block: suspend () -> Unit,
): Job {
    return scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            services.notifier.error(e.toUiText())
        }
    }
}

// Globe icon centered in a box, drawn at half of the given size.
@Composable
internal fun WorldIconContent(iconSize: Dp) {
  Box(contentAlignment = Alignment.Center) {
    // The icon is half the given size, for example 48.dp gives 24.dp. The Box has no size of its
    // own, so it wraps the icon.
    Icon(
      Icons.Outlined.Public,
      contentDescription = null,
      modifier = Modifier.size(iconSize * 0.5f),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/** Backups of a world whose folder no longer exists, under the folder's name. */
@Composable
private fun OrphanBackupsCard(
    folder: String,
    set: List<WorldBackup>,
    onRestore: (WorldBackup) -> Unit,
    onDeleteBackup: (WorldBackup) -> Unit,
) {
    // Uses the same shape and container color as WorldCard, so orphan cards match world cards in
    // the list.
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(folder, style = MaterialTheme.typography.titleSmall)
            // Reuses the world backup list, with the callbacks the caller built for this folder.
            BackupList(backups = set, onRestore = onRestore, onDelete = onDeleteBackup)
        }
    }
}

/** One world's card: details, actions, backups and datapacks, from [WorldCardContent]. */
@Composable
private fun WorldCard(
    context: FeatureContext,
    instance: Instance,
    world: WorldEntry,
    backups: List<WorldBackup>,
    expanded: MutableState<Set<String>>,
    scope: CoroutineScope,
    services: AppServices,
    onDialog: (WorldDialog) -> Unit,
) {
    // Expansion lives in the shared set keyed by folder, so several cards can be open at once.
    val open = world.folder in expanded.value
    // Backup and restore task states are keyed by instance id and folder, so each card follows
    // only its own operations.
    val backupTaskState = services.tasks.rememberTask(WorldsModule.backupKey(instance.id, world.folder))
    val restoreTaskState = services.tasks.rememberTask(WorldsModule.restoreKey(instance.id, world.folder))
    // Menu open state is remembered per folder, so a reused slot for a different folder starts
    // closed.
    val menuState = remember(world.folder) { mutableStateOf(false) }
    // The action helper is rebuilt only when the scope or services change.
    val act = remember(scope, services) { WorldsViewAction(scope, services) }
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        WorldCardContent(
            onExpand = { expanded.value = if (open) expanded.value - world.folder else expanded.value + world.folder },
            expanded = open,
            world = world,
            instance = instance,
            context = context,
            compact = context.windowSize.isCompact,
            services = services,
            info = world.info,
            language = LocalLanguage.current,
            backups = backups,
            backupTaskState = backupTaskState,
            menuState = menuState,
            onDialog = onDialog,
            restoreTaskState = restoreTaskState,
            act = act,
        )
    }
}
