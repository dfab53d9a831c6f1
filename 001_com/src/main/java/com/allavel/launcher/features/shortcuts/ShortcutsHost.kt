/*
 * Routes launcher keyboard shortcuts to navigation and to three dialogs, and only does so while
 * the keyboard-shortcuts beta is on. ShortcutsHost collects one flow of ShortcutAction values
 * through ShortcutActionCollector. The collector either navigates or changes three Boolean holders
 * (palette, help, new instance), and the host reads the same holders to decide which of
 * CommandPalette, ShortcutsHelpDialog and CreateInstanceDialog to show. The palette builds entries
 * from sections, instances, recent worlds, pages and commands, filters them by the query, and
 * passes the chosen PaletteTarget to handlePaletteTarget only after the palette has been closed.
 * RefreshOnF5 lets any screen register a refresh callback with the same KeyboardShortcuts object
 * for as long as that screen is composed.
 */
package com.allavel.launcher.features.shortcuts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.collections.CollectionsDestination
import com.allavel.launcher.features.java.JavaDestination
import com.allavel.launcher.features.library.CreateInstanceDialog
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.settings.SettingsFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.skins.SkinsFeature
import com.allavel.launcher.features.skins.skins
import com.allavel.launcher.features.storage.StorageDestination
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.RegisterOpen
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.isShown
import com.allavel.launcher.ui.theme.reducedMotion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.runtime.MutableState

/**
 * Runs [refresh] whenever the refresh shortcut fires, for as long as this
 * composable stays in the composition.
 */
@Composable
fun RefreshOnF5(context: FeatureContext, refresh: () -> Unit) {
    // rememberUpdatedState lets the registered lambda call the newest refresh. The effect is keyed
    // only on shortcuts, so a new lambda on each recomposition does not cause the callback to be
    // unregistered and registered again.
    val current by rememberUpdatedState(refresh)
    val shortcuts = context.services.keyboardShortcuts
    DisposableEffect(shortcuts) {
        // A fresh object on each effect run acts as a unique key. Unregistering with it removes
        // only this composable's callback, even when several screens have registered at once.
        val token = Any()
        shortcuts.registerRefresh(token) { current() }
        // Runs when this composable leaves composition or when a different KeyboardShortcuts
        // instance arrives, so a callback from a disposed screen is not left registered.
        onDispose { shortcuts.unregisterRefresh(token) }
    }
}

/**
 * Does nothing unless the keyboard-shortcuts beta is on. One collector
 * drives every launcher shortcut.
 */
@Composable
fun ShortcutsHost(context: FeatureContext) {
    // The early return happens before any remember call, so the holders below exist only while the
    // beta is on. Turning the beta off and on again starts with all three dialogs closed and a new
    // collector.
    if (!rememberBeta(BetaFeature.KEYBOARD_SHORTCUTS)) return
    val services = context.services
    val shortcuts = services.keyboardShortcuts
    val navigator = context.navigator

    // The MutableState holders are kept as objects, not only as delegated vars, because the
    // collector must read and write the same holders that the composable observes.
    val paletteState = remember { mutableStateOf(false) }
    val helpState = remember { mutableStateOf(false) }
    val newInstanceState = remember { mutableStateOf(false) }
    var palette by paletteState
    var help by helpState
    var newInstance by newInstanceState

    // A single coroutine collects for the host's lifetime. It restarts only if the
    // KeyboardShortcuts instance changes, and it captures the holders themselves, so it always
    // sees the current dialog state.
    LaunchedEffect(shortcuts) {
        shortcuts.actions.collect(
            ShortcutActionCollector(services, navigator, paletteState, helpState, newInstanceState, shortcuts),
        )
    }

    // onRun clears the palette flag before running the target, so the collector's Back guard no
    // longer counts the palette as open, and a target such as the help command does not stack on
    // top of it.
    if (palette) {
        CommandPalette(
            context = context,
            onRun = { target ->
                palette = false
                handlePaletteTarget(target, context, navigator, services, { help = it }, { newInstance = it })
            },
            onDismiss = { palette = false },
        )
    }
    if (help) {
        ShortcutsHelpDialog(shortcuts.keys) { help = false }
    }
    if (newInstance) {
        // newInstance stays true until this dialog dismisses itself; until then the collector
        // ignores the Back shortcut.
        CreateInstanceDialog(context, { newInstance = false })
    }
}

private fun handlePaletteTarget(
    target: PaletteTarget,
    context: FeatureContext,
    navigator: Navigator,
    services: AppServices,
    openHelp: (Boolean) -> Unit,
    openCreate: (Boolean) -> Unit,
) {
    // A PlayWorld target whose QuickPlay.Singleplayer construction throws still launches the
    // instance, with quickPlay null. A Command whose string matches no branch does nothing.
    when (target) {
        is PaletteTarget.Section -> navigator.selectSection(target.featureId)
        is PaletteTarget.OpenInstance ->
            navigator.push(InstanceDestination(target.instanceId))
        is PaletteTarget.PlayInstance ->
            context.shell.play(target.instanceId)
        is PaletteTarget.PlayWorld ->
            context.shell.play(
                target.instanceId,
                quickPlay = runCatching { QuickPlay.Singleplayer(target.worldFolder) }.getOrNull(),
            )
        is PaletteTarget.Page -> when (target.page) {
            "storage" -> {
                // The section is selected before the push, so the destination is pushed after the
                // switch to settings rather than onto whichever section was current.
                navigator.selectSection("settings")
                navigator.push(StorageDestination)
            }
            "java" -> {
                navigator.selectSection("settings")
                navigator.push(JavaDestination)
            }
            "collections" -> {
                // Collections belongs to discover, and a new CollectionsDestination is created for
                // each run.
                navigator.selectSection("discover")
                navigator.push(CollectionsDestination())
            }
            // Any other page falls back to settings.
            else -> navigator.selectSection("settings")
        }
        is PaletteTarget.Command -> when (target.command) {
            "shortcuts" -> openHelp(true)
            "new-instance" -> {
                // Follows the same path as the NewInstance shortcut in the collector: switch to
                // library, then raise the flag that ShortcutsHost reads to show
                // CreateInstanceDialog.
                navigator.selectSection("library")
                openCreate(true)
            }
            // Switches controller mode on.
            "controller-mode" -> services.settings.update { it.copy(controllerMode = true) }
            "skin-lookup" -> {
                navigator.selectSection(SkinsFeature.id)
                // The counter is incremented rather than set, so each lookup request produces a
                // new value even when the command is run twice in a row.
                services.skins.focusLookup.value += 1
            }
        }
    }
}

// --- Command palette ---

@Composable
fun CommandPalette(
    context: FeatureContext,
    onRun: (PaletteTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val language = LocalLanguage.current
    // Collected as state so that any change to the settings or the instance list rebuilds the
    // remembered entries below.
    val settings by services.settings.state.collectAsState()
    val instances by services.instances.state.collectAsState()

    // Recent worlds are read on the IO dispatcher, keyed on the instance
    // list, and only while the quick-play-worlds beta is on.
    val worlds by produceState(emptyList<PaletteWorld>(), instances) {
        // Only instances is a key of produceState, so turning this beta on or off takes effect the
        // next time the palette opens or the instance list changes. While the beta is off, worlds
        // stays the empty initial list.
        if (!settings.isEnabled(BetaFeature.QUICK_PLAY_WORLDS)) return@produceState
        // The id map drops recent worlds whose instance no longer exists and supplies the instance
        // name shown with each world.
        val byId = instances.instances.associateBy { it.id }
        // Only the scan runs on the IO dispatcher; the mapping into PaletteWorld happens back on
        // the producer's own context.
        value = withContext(Dispatchers.IO) { scanRecentWorlds(instances, services) }
            .mapNotNull { recent ->
                val instance = byId[recent.instanceId] ?: return@mapNotNull null
                PaletteWorld(instance.id, recent.world.folder, recent.world.name, instance.name)
            }
    }

    // Pages follow the beta flags; Settings is always listed.
    val entries = remember(settings, instances, worlds, language) {
        // Sections use the same isShown filter as the collector's numbered section shortcuts, so
        // palette sections and shortcut numbers come from the same visible set.
        val sources = PaletteSources(
            sections = context.navigator.features
                .filter { it.isShown(settings) }
                .map { it.id to it.label(language) },
            instances = instances.instances.map { Triple(it.id, it.name, "${it.loader.displayName} ${it.minecraftVersion}") },
            worlds = worlds,
            pages = buildList {
                // The page keys here must match the literals in handlePaletteTarget; a key with no
                // matching branch there opens settings.
                add("settings" to SettingsFeature.title.resolve(language))
                if (settings.isEnabled(BetaFeature.STORAGE_CLEANUP)) {
                    add("storage" to ShortcutStrings.settingsStorage.resolve(language))
                }
                if (settings.isEnabled(BetaFeature.JAVA_MANAGER)) {
                    add("java" to ShortcutStrings.settingsJava.resolve(language))
                }
                if (settings.isEnabled(BetaFeature.MODRINTH_COLLECTIONS)) {
                    add("collections" to ShortcutStrings.settingsCollections.resolve(language))
                }
            },
            commands = buildList {
                // The command keys must also match handlePaletteTarget, where an unmatched command
                // does nothing. new-instance and shortcuts are always listed; the other two depend
                // on beta flags.
                add("new-instance" to ShortcutStrings.commandNewInstance.resolve(language))
                add("shortcuts" to ShortcutStrings.commandShortcuts.resolve(language))
                if (settings.isEnabled(BetaFeature.SKINS)) {
                    add("skin-lookup" to ShortcutStrings.commandLookupSkin.resolve(language))
                }
                if (settings.isEnabled(BetaFeature.CONTROLLER_MODE)) {
                    add("controller-mode" to ShortcutStrings.commandControllerMode.resolve(language))
                }
            },
        )
        // The four lambdas give PaletteCatalog localized labels, each filled with a single
        // argument; how those labels become titles and details is up to PaletteCatalog.
        PaletteCatalog.entries(
            sources,
            instanceAction = { ShortcutStrings.openInstance.resolve(language, it) },
            playAction = { ShortcutStrings.playInstance.resolve(language, it) },
            playWorldAction = { ShortcutStrings.playWorld.resolve(language, it) },
            inInstance = { ShortcutStrings.inInstance.resolve(language, it) },
        )
    }

    var query by remember { mutableStateOf("") }
    // Selected row; reset whenever the query changes.
    var index by remember { mutableStateOf(0) }
    // Search runs again only when the entries or the query change, not on every key press that
    // only moves the selection.
    val results = remember(entries, query) { PaletteCatalog.search(entries, query) }
    val listState = rememberLazyListState()
    val focus = remember { FocusRequester() }
    // Focus is requested once, after the first composition, so typing goes straight into the query
    // field.
    LaunchedEffect(Unit) { focus.requestFocus() }

    val reduced = reducedMotion
    // Keep the keyboard selection scrolled into view.
    LaunchedEffect(index) {
        if (results.isEmpty()) return@LaunchedEffect
        // The effect is keyed only on index, so it does not run again when results change.
        // coerceIn keeps the scroll target valid if the list shrank under a stale index.
        val target = index.coerceIn(0, results.lastIndex)
        // Snap instead of animating when reduced motion is on.
        if (reduced) listState.scrollToItem(target) else listState.animateScrollToItem(target)
    }

    RegisterOpen(onDismiss)
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(min = 420.dp, max = 640.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Input is capped at 100 characters; pasting 150 characters keeps the first 100.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it.take(100)
                        index = 0
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .onPreviewKeyEvent { key ->
                            if (key.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Preview handling sees keys before the text field does, and only on
                            // KeyDown. Returning true consumes the key, so the arrows move the
                            // selection instead of the caret and Enter does not reach the field.
                            when (key.key) {
                                Key.Escape -> { onDismiss(); true }
                                Key.DirectionDown -> {
                                    if (results.isNotEmpty()) {
                                        // Stops at the last row: with 3 results and index 2, Down
                                        // leaves index at 2. With no results the index is left
                                        // unchanged.
                                        index = (index + 1).coerceAtMost(results.lastIndex)
                                    }
                                    true
                                }
                                Key.DirectionUp -> {
                                    // Needs no empty check, because the result is never below 0:
                                    // Up at index 0 stays at 0.
                                    index = (index - 1).coerceAtLeast(0)
                                    true
                                }
                                Key.Enter, Key.NumPadEnter -> {
                                    // getOrNull makes Enter a no-op on an empty list or an
                                    // out-of-range index, but the key is still consumed.
                                    results.getOrNull(index)?.let { onRun(it.target) }
                                    true
                                }
                                else -> false
                            }
                        },
                    placeholder = { Text(ShortcutStrings.palettePlaceholder()) },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    singleLine = true,
                )
                // The empty message sits above the list, which is still composed, with no rows.
                if (results.isEmpty()) {
                    Text(
                        text = ShortcutStrings.paletteEmpty(query),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                LazyColumn(
                    modifier = Modifier.heightIn(max = 380.dp),
                    state = listState,
                ) {
                    // The highlight compares each row's position with index. A click runs that
                    // row's target directly without moving index.
                    itemsIndexed(results) { itemIndex, entry ->
                        Surface(
                            onClick = { onRun(entry.target) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = if (itemIndex == index) {
                                MaterialTheme.colorScheme.secondaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceContainerHigh
                            },
                        ) {
                            Column(modifier = Modifier.padding(10.dp, 8.dp)) {
                                Text(
                                    text = entry.title,
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Rows with no detail show only the title line.
                                if (entry.detail != null) {
                                    Text(
                                        text = entry.detail,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
                Text(
                    text = ShortcutStrings.paletteHint(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun ShortcutsHelpDialog(keys: ShortcutKeys, onDismiss: () -> Unit) {
    // The single confirm button and the dialog's dismiss request both call the same onDismiss,
    // which resets the help flag in ShortcutsHost.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(ShortcutStrings.close()) }
        },
        title = { Text(ShortcutStrings.helpTitle()) },
        text = {
            // Rows come from the live key set.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row pairs a combo string with a label function that is called during
                // composition, so the labels follow the current language.
                for ((combo, what) in keys.helpRows()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            modifier = Modifier.width(150.dp),
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surfaceContainerHighest,
                        ) {
                            Text(
                                text = combo,
                                modifier = Modifier.padding(8.dp, 4.dp),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = what(),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The controller note always follows the key rows, whichever keys are bound.
                Text(
                    text = ShortcutStrings.helpController(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * Turns each emitted ShortcutAction into navigation or into a change to the holders that
 * ShortcutsHost renders from. refreshBus is the same KeyboardShortcuts object that provides the
 * flow.
 */
private class ShortcutActionCollector(
    private val services: AppServices,
    private val navigator: Navigator,
    private val paletteOpen: MutableState<Boolean>,
    private val helpOpen: MutableState<Boolean>,
    private val newInstanceRequest: MutableState<Boolean>,
    private val refreshBus: KeyboardShortcuts,
) : FlowCollector<ShortcutAction> {
    /**
     * The visible sections are recomputed on each action from the current settings, so section
     * numbers follow beta flags that change at runtime.
     */
    override suspend fun emit(value: ShortcutAction) {
        // Snapshot des sections visibles, indexées à partir de 1 par les raccourcis de section.
        val visibleFeatures = navigator.features.filter { it.isShown(services.settings.current) }
        // Section numbers are 1-based: with 4 visible sections, Section(1) selects the first,
        // while Section(0) or Section(5) finds nothing and does nothing.
        when (value) {
            is ShortcutAction.Section -> visibleFeatures.getOrNull(value.index - 1)?.let { navigator.selectSection(it.id) }
            // Toggled, so the same shortcut opens and closes the palette; help works the same way.
            ShortcutAction.Palette -> paletteOpen.value = !paletteOpen.value
            ShortcutAction.Help -> helpOpen.value = !helpOpen.value
            ShortcutAction.NewInstance -> {
                navigator.selectSection("library")
                // Set rather than toggled, so pressing the shortcut again while the dialog is open
                // leaves it open.
                newInstanceRequest.value = true
            }
            // Sends the refresh back through KeyboardShortcuts, where RefreshOnF5 registers its
            // callbacks.
            ShortcutAction.Refresh -> refreshBus.refresh()
            ShortcutAction.Settings -> navigator.selectSection("settings")
            ShortcutAction.Skins -> navigator.selectSection(SkinsFeature.id)
            // Pop, sauf si la palette, l'aide ou la création d'instance est ouverte.
            ShortcutAction.Back -> if (!paletteOpen.value && !helpOpen.value && !newInstanceRequest.value) {
                // The holders are read when the action arrives. While any of the three is open,
                // Back does nothing here, and closing is left to each dialog's own dismiss
                // handling.
                navigator.pop()
            }
        }
    }
}
