/*
 * Supplies the Worlds tab of an instance's detail screen and the composables its world list is
 * built from. WorldsTab registers the tab under a beta flag and hands all rendering to WorldsView.
 * WorldCardContent draws one world's card: a header with icon, subtitle, pills and play, backup
 * and menu buttons; a progress line for a running task; and, when expanded, map and stats links,
 * the backup list and datapacks. Card actions either call services directly (launch, backup,
 * navigation) or pass a WorldDialog request to onDialog, so the caller decides which dialog to
 * show and what it confirms. CopyWorldDialog lets the user pick another instance and starts the
 * copy only when confirmed.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.runtime.Composable
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.worlds.map.WorldMapDestination
import com.allavel.launcher.features.worlds.stats.WorldStatsDestination
import com.allavel.launcher.features.worlds.map.WorldMapStrings
import com.allavel.launcher.features.worlds.stats.WorldStatsStrings
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.game.world.WorldInfo
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.TooltipIconButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.allavel.launcher.ui.components.accentButtonColors

/**
 * The instance-detail "Worlds" tab. The view in [WorldsView] owns all
 * presentation.
 *
 * Hidden behind [BetaFeature.WORLDS].
 */
object WorldsTab : InstanceTab {
    /**
     * Stable identifier of the tab among the InstanceTab implementations.
     */
    override val id = "worlds"
    /**
     * Sort position among instance tabs; the value only matters relative to the other tabs' order
     * values.
     */
    override val order = 20
    override val title = WorldsStrings.tab
    override val icon = Icons.Outlined.Public
    /**
     * Ties the tab's visibility to the WORLDS beta flag, as the class doc states.
     */
    override val beta = BetaFeature.WORLDS

    @Composable
    override fun Content(context: FeatureContext, instance: Instance) {
        // All state and layout live in WorldsView; the tab object only forwards the context and
        // the instance.
        WorldsView(context, instance)
    }
}

/** Icon.png del mundo, con un relleno si no hay imagen. */
@Composable
fun WorldIcon(worldDir: Path, size: Dp, modifier: Modifier = Modifier) {
    // Image loading goes through the app services from the composition, so the icon needs no
    // services parameter.
    val services = LocalAppServices.current
    // Corner radius scales with the icon: 20% of the size, e.g. 48.dp gives 9.6.dp corners, and
    // the placeholder uses the same shape.
    val shape = RoundedCornerShape(size * 0.2f)
    // The load runs in a coroutine keyed on worldDir. The state starts as null, so the placeholder
    // shows until loading ends, and a new directory restarts the load. If loadFile yields null,
    // the placeholder stays.
    val bitmap by produceState<ImageBitmap?>(null, worldDir) {
        value = services.images.loadFile(worldDir.resolve("icon.png"), 128)
    }
    // Copies the delegated value into a local so the null check can smart-cast it; a delegated
    // property cannot be smart-cast.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier.size(size).clip(shape),
            filterQuality = FilterQuality.None,  // sin filtrado (nearest)
        )
    } else {
        // Placeholder with the same size and shape as the image, so the card layout does not shift
        // when the icon arrives.
        Surface(
            modifier = modifier.size(size),
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) { WorldIconContent(size) }
    }
}

/** Modo de juego traducido; si no se conoce, el propio valor. */
@Composable
fun gameModeLabel(mode: String): String = when (mode) {
    "creative" -> WorldsStrings.creative()
    "spectator" -> WorldsStrings.spectator()
    "adventure" -> WorldsStrings.adventure()
    "survival" -> WorldsStrings.survival()
    else -> mode
}

/** Fecha (MEDIUM) y hora (SHORT) de un instante en ms, en la zona del sistema. */
fun formatDateTime(epochMillis: Long, language: Language): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(language.locale)
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

// The expandable card for one world, with its details, actions, backups and datapacks.
// The card uses these members declared elsewhere in this file:
// backupTaskOf(backupTaskState: State<BackgroundTask?>): BackgroundTask?
// restoreTaskOf(restoreTaskState: State<BackgroundTask?>): BackgroundTask?
// isMenuOpen(menuState: MutableState<Boolean>): Boolean
// setMenuOpen(menuState: MutableState<Boolean>, open: Boolean)
// worldMenuItems(onDialog: (WorldDialog) -> Unit, world: WorldEntry, info: WorldInfo?, menu: MutableState<Boolean>, scope: ColumnScope)
// restoreBackupDialog(onDialog: (WorldDialog) -> Unit, world: WorldEntry, backup: WorldBackup)
// deleteBackupDialog(onDialog: (WorldDialog) -> Unit, backup: WorldBackup)
// @Composable BackupList(backups: List<WorldBackup>, onRestore: (WorldBackup) -> Unit, onDelete: (WorldBackup) -> Unit)

private fun backupTaskOf(backupTaskState: State<BackgroundTask?>): BackgroundTask? = backupTaskState.value

/**
 * Reads the restore task state at the moment of the call, so the read happens during composition
 * and triggers recomposition when the task changes.
 */
private fun restoreTaskOf(restoreTaskState: State<BackgroundTask?>): BackgroundTask? = restoreTaskState.value

/**
 * Reads the shared menu flag during composition, so DropdownMenu follows every change to it.
 */
private fun isMenuOpen(menuState: MutableState<Boolean>): Boolean = menuState.value

/**
 * Single writer of the menu flag for the card's show and dismiss callbacks.
 */
private fun setMenuOpen(menuState: MutableState<Boolean>, open: Boolean) {
    menuState.value = open
}

/**
 * Delegates to worldCardMenuItems with the world, its parsed info, the menu flag and the dialog
 * callback; the items render inside the DropdownMenu's column.
 */
@Composable
private fun worldMenuItems(
    onDialog: (WorldDialog) -> Unit,
    world: WorldEntry,
    info: WorldInfo?,
    menu: MutableState<Boolean>,
    scope: ColumnScope,
) = worldCardMenuItems(world, info, menu, onDialog)

/**
 * Only builds a restore request carrying the world's display name and the chosen backup; the
 * restore itself happens wherever onDialog handles WorldDialog.Restore.
 */
private fun restoreBackupDialog(onDialog: (WorldDialog) -> Unit, world: WorldEntry, backup: WorldBackup) =
    onDialog(WorldDialog.Restore(world.name, backup))

/**
 * Builds a delete request for one backup; deletion is left to the handler of onDialog.
 */
private fun deleteBackupDialog(onDialog: (WorldDialog) -> Unit, backup: WorldBackup) =
    onDialog(WorldDialog.DeleteBackup(backup))

/**
 * Emits into the caller's ColumnScope, so the header row, the progress line and the expanded
 * section stack in the caller's column. The info parameter is null when the world could not be
 * read, which switches the subtitle, pills and outlined backup button. The task states are read
 * here rather than passed as values, so progress updates recompose the card.
 */
@Composable
internal fun ColumnScope.WorldCardContent(
    onExpand: () -> Unit,
    expanded: Boolean,
    world: WorldEntry,
    instance: Instance,
    context: FeatureContext,
    compact: Boolean,
    services: AppServices,
    info: WorldInfo?,
    language: Language,
    backups: List<WorldBackup>,
    backupTaskState: State<BackgroundTask?>,
    menuState: MutableState<Boolean>,
    onDialog: (WorldDialog) -> Unit,
    restoreTaskState: State<BackgroundTask?>,
    act: (suspend () -> Unit) -> Unit,
) {
    // Only chooses which Play tooltip is shown; both branches launch with the same quick-play
    // action.
    val opensDirect = WorldsModule.opensWorldDirectly(instance.minecraftVersion)
    // If building the singleplayer quick play throws, runCatching turns it into null and the
    // instance launches without quick play rather than failing. The lambda is remembered per
    // context, instance and world, so the Play button keeps a stable callback across
    // recompositions.
    val action: () -> Unit = remember(context, instance, world) { {
                val quick = runCatching { QuickPlay.Singleplayer(world.folder) }.getOrNull()
                context.shell.play(instance.id, quickPlay = quick)
            } }
    // Starts the backup right away with no confirmation. Repeat clicks are blocked only because
    // both backup buttons are disabled while a backup task exists.
    val onBackupAction: () -> Unit = remember(services, instance, world) { {
            services.worlds.backup(instance, world.folder, world.name)
        } }
    // Show and dismiss just flip the shared menu flag; the DropdownMenu below reads that flag for
    // its expanded state.
    val onMenuShow: () -> Unit = remember { { setMenuOpen(menuState, true) } }
    val onMenuDismiss: () -> Unit = remember { { setMenuOpen(menuState, false) } }
    // Clicking anywhere on the header that is not a button calls onExpand. Whether expanded
    // actually changes depends on the caller, since the card only receives the current value.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.clickable(onClick = onExpand).padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // At 48.dp, the icon's corner radius from WorldIcon is 9.6.dp.
        WorldIcon(world.dir, 48.dp)
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the space the fixed-width buttons leave, so long
        // names and subtitles ellipsize instead of pushing the buttons out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(world.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Subtitle parts are joined with a middle dot and null parts are dropped. For example,
            // a last-played time, a version, no size, and a folder equal to info.name give just
            // the last-played text and the version. The folder appears only when it differs from
            // the stored world name.
            val subtitle = if (info == null) {
                WorldsStrings.unreadable()
            } else {
                listOfNotNull(
                    info.lastPlayed?.let { WorldsStrings.lastPlayed(Formatters.relativeTime(it, language)) },
                    info.version,
                    info.sizeBytes?.let { Formatters.bytes(it) },
                    world.folder.takeIf { it != info.name },
                ).joinToString("  ·  ")
            }
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Pills need parsed info and are hidden in compact mode, which keeps the compact
            // header to two text lines.
            if (info != null && !compact) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 2.dp),
                ) {
                    Pill(gameModeLabel(info.gameMode))
                    if (info.hardcore) Pill(WorldsStrings.hardcore())
                    // allowCommands is nullable, so the explicit == true also treats an unknown
                    // value as no cheats pill.
                    if (info.allowCommands == true) Pill(WorldsStrings.cheats())
                    if (backups.isNotEmpty()) {
                        // The label includes the count, e.g. three backups give the backups label
                        // followed by a dot and 3.
                        Pill(label = "${WorldsStrings.backups()} · ${backups.size}", icon = Icons.Outlined.Backup)
                    }
                }
            }
        }
        // Play: launches the instance with this world as quick play.
        TooltipIconButton(icon = Icons.Outlined.PlayArrow, tooltip = if (opensDirect) WorldsStrings.playWorld() else WorldsStrings.playWorldOld(), onClick = action)
        // Quick backup: a single-icon button when the card is compact, and an outlined button when it
        // has room. Disabled while this world's backup runs; the outlined button also when the
        // world couldn't be read.
        if (compact) {
            // In compact mode the icon button stays enabled even when info is null; only the
            // outlined button also checks info.
            TooltipIconButton(
                icon = Icons.Outlined.Backup,
                tooltip = WorldsStrings.backUp(),
                onClick = onBackupAction,
                enabled = backupTaskOf(backupTaskState) == null,
            )
        } else {
            OutlinedButton(
                onClick = onBackupAction,
                enabled = backupTaskOf(backupTaskState) == null && info != null,
            ) { Text(WorldsStrings.backUp(), maxLines = 1) }
        }
        // Overflow menu with further world actions.
        Box(contentAlignment = Alignment.TopStart) {
            // Opens the overflow menu by setting the shared flag; the flag is cleared again
            // through onMenuDismiss.
            TooltipIconButton(icon = Icons.Outlined.MoreVert, tooltip = CommonStrings.more(), onClick = onMenuShow)
            // Passes this column scope as scope, so the items are composed inside the menu's
            // column.
            DropdownMenu(expanded = isMenuOpen(menuState), onDismissRequest = onMenuDismiss) {
                worldMenuItems(onDialog, world, info, menuState, scope = this)
            }
        }
        Icon(
            imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Progress of a running backup or, failing that, a running restore.
    (backupTaskOf(backupTaskState) ?: restoreTaskOf(restoreTaskState))?.let { task ->
        LabeledProgress(task.title.text(), task.fraction, modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp), stage = task.stage?.text())
    }

    // The expanded section is composed only while expanded, so the beta reads, remembered
    // callbacks and datapack section below leave composition when the card collapses.
    if (expanded) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each beta flag is read separately; the button row is omitted entirely when both are
            // off, so no empty row adds spacing.
            val mapOn = rememberBeta(BetaFeature.WORLD_MAP)
            val statsOn = rememberBeta(BetaFeature.WORLD_STATS)
            if (mapOn || statsOn) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (mapOn) {
                        // Pushes the map screen for this world. The destination keys its route on
                        // instance id and folder, and pops itself if the map beta is turned off
                        // later.
                        val onOpenMap: () -> Unit = remember(context, instance, world) { { context.navigator.push(WorldMapDestination(instance.id, world.folder, world.name)) } }
                        OutlinedButton(onClick = onOpenMap) {
                            RowActionLabel(WorldMapStrings.open(), Icons.Outlined.Map)
                        }
                    }
                    if (statsOn) {
                        // Same push pattern as the map button, targeting the stats screen for this
                        // world.
                        val onOpenStats: () -> Unit = remember(context, instance, world) { { context.navigator.push(WorldStatsDestination(instance.id, world.folder, world.name)) } }
                        OutlinedButton(onClick = onOpenStats) {
                            RowActionLabel(WorldStatsStrings.open(), Icons.Outlined.BarChart)
                        }
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(WorldsStrings.backups(), style = MaterialTheme.typography.titleSmall)
                // With no backups, a short note replaces the list, so the Backups heading never
                // stands alone.
                if (backups.isEmpty()) {
                    Text(
                        WorldsStrings.noBackups(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                } else {
                    // Restore and delete from the list only raise dialog requests; nothing changes
                    // on disk until the dialog handler acts on them.
                    val onRestoreBackupAction: (WorldBackup) -> Unit = remember(onDialog, world) { { backup ->
                            restoreBackupDialog(onDialog, world, backup)
                        } }
                    val onDeleteBackupAction: (WorldBackup) -> Unit = remember(onDialog) { { backup -> deleteBackupDialog(onDialog, backup) } }
                    BackupList(
                        backups = backups,
                        onRestore = onRestoreBackupAction,
                        onDelete = onDeleteBackupAction,
                    )
                }
            }
            // Adding a datapack also goes through a dialog request carrying the whole world entry.
            // The section itself receives act, which takes suspending work from it.
            val onAddDatapack: () -> Unit = remember(onDialog, world) { { onDialog(WorldDialog.AddDatapack(world)) } }
            DatapacksSection(
                context = context,
                instance = instance,
                folder = world.folder,
                onAdd = onAddDatapack,
                act = act,
            )
        }
    }
}

/** Diálogo de cópia de um mundo para outra instância. */
@Composable
internal fun CopyWorldDialog(
    context: FeatureContext,
    instance: Instance,
    world: WorldEntry,
    onDismiss: () -> Unit,
) {
    // Collecting the instances state keeps the target list current while the dialog is open, e.g.
    // when an instance is added or removed.
    val instances = context.services.instances.state.collectAsState().value.instances
    // Excludes the source instance. When the list is empty, the body shows the no-instances text,
    // no rows appear and the confirm button stays disabled because nothing can be selected.
    val others = instances.filter { it.id != instance.id }
    // Holds the selected target by id rather than by object, so a refreshed instance list keeps
    // the selection as long as the id is still present.
    var selected by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(WorldsStrings.copyTitle(world.name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (others.isEmpty()) WorldsStrings.noOtherInstances() else WorldsStrings.copyBody(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Scroll state for the target list, which is capped at 360.dp of height so long
                // lists scroll inside the dialog.
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying rows on instance id keeps each row's identity when the collected list
                    // reorders or changes.
                    items(others, key = { it.id }) { inst ->
                        // Linha de uma instância alvo: a linha inteira e o RadioButton marcam a seleção.
                        val isSel = selected == inst.id
                        // One shape is shared by the clip, background and border so all three
                        // follow the same rounded outline.
                        val shape = RoundedCornerShape(6.dp)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shape)
                                .background(
                                    if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                    shape,
                                )
                                .then(
                                    if (isSel) {
                                        // Only the selected row gets a primary-colored border;
                                        // unselected rows add an empty Modifier, so the chain
                                        // stays the same length.
                                        Modifier.border(1.dp, MaterialTheme.colorScheme.primary, shape)
                                    } else {
                                        Modifier
                                    },
                                )
                                .clickable { selected = inst.id }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button writes the same state as the row click, so either
                            // control selects the row.
                            RadioButton(
                                selected = isSel,
                                onClick = { selected = inst.id },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = MaterialTheme.colorScheme.primary,
                                    unselectedColor = MaterialTheme.colorScheme.outline,
                                ),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                inst.name,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Só copia se a instância escolhida ainda estiver na lista.
                    others.firstOrNull { it.id == selected }?.let {
                        // Copies to the instance object found in the current list. If the selected
                        // id has disappeared, nothing is copied, but the dialog still closes.
                        context.services.worlds.copy(instance, world.folder, world.name, it)
                    }
                    onDismiss()
                },
                enabled = selected != null,
                colors = accentButtonColors(),
            ) { Text(WorldsStrings.copyAction()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    )
}

/** The icon and label of a card action button. */
@Composable
private fun RowActionLabel(text: String, icon: ImageVector) {
    // Meant for an OutlinedButton's content row, so the icon, an 18.dp icon followed by a 6.dp
    // gap, sits to the left of the text.
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(text)
}
