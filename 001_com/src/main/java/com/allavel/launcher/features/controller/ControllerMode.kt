package com.allavel.launcher.features.controller

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.ThemeMode
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.join.GameJoinDialog
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.shortcuts.keyboardShortcuts
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Always-on host of controller mode (CONTROLLER_MODE beta): reads the gamepad while the beta is on,
 * shows the big-screen [ControllerScreen] while `settings.controllerMode` is set, and otherwise
 * suggests the mode once a pad is connected or Steam (Deck, Big Picture, SteamOS) is detected.
 */
@Composable
fun ControllerModeHost(features: FeatureContext) {
    val services = features.services
    val settings by services.settings.state.collectAsState()
    if (!settings.isEnabled(BetaFeature.CONTROLLER_MODE)) return
    val gamepads = services.gamepads
    DisposableEffect(gamepads) {
        gamepads.start()
        GamepadsDisposeEffect(gamepads)
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(windowFocused) { gamepads.windowFocused.value = windowFocused }

    if (settings.controllerMode) {
        ControllerScreen(features)
        return
    }

    val steam = remember { SteamEnvironment.detect() }
    val connected by gamepads.connected.collectAsState()
    val dismissedThisSession = remember { mutableStateOf(false) }
    if (settings.controllerSuggestionDismissed || dismissedThisSession.value) return
    if (!steam.suggestsControllerMode && !connected) return

    // A selects "Switch", B answers "Not now".
    LaunchedEffect(Unit) { gamepads.actions.collect(ControllerModeHostCollector(services, dismissedThisSession)) }
    AlertDialog(
        onDismissRequest = { dismissedThisSession.value = true },
        title = { Text(ControllerStrings.suggestTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (steam.steamDeck) {
                    Text(ControllerStrings.steamDeckDetected(), style = MaterialTheme.typography.labelLarge)
                } else if (steam.suggestsControllerMode) {
                    Text(ControllerStrings.steamDetected(), style = MaterialTheme.typography.labelLarge)
                }
                Text(if (steam.steamDeck) ControllerStrings.suggestDeck() else ControllerStrings.suggestPad())
            }
        },
        confirmButton = {
            Button(
                onClick = { services.settings.update { it.copy(controllerMode = true) } },
                content = ComposableSingletonsControllerMode.switchButtonLabel,
            )
        },
        dismissButton = {
            Row {
                TextButton(
                    onClick = { services.settings.update { it.copy(controllerSuggestionDismissed = true) } },
                    content = ComposableSingletonsControllerMode.dontAskButtonLabel,
                )
                TextButton(
                    onClick = { dismissedThisSession.value = true },
                    content = ComposableSingletonsControllerMode.notNowButtonLabel,
                )
            }
        },
    )
}

/** One large tile of the controller screen. */
private class Tile(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val icon: @Composable () -> Unit = ComposableSingletonsControllerMode.emptyContent,
    val onSelect: () -> Unit,
)

/**
 * The big-screen launcher: rows of tiles (Play, Jump back in, Servers, More) moved through with the
 * D-pad / left stick or the arrow keys; A / Enter selects, B / Esc goes back, Start / M opens the menu.
 */
@Composable
fun ControllerScreen(context: FeatureContext) {
    val services = context.services
    val gamepads = services.gamepads
    val scope = rememberCoroutineScope()
    val settings by services.settings.state.collectAsState()
    val instancesState = services.instances.state.collectAsState()
    val running by services.launcher.running.collectAsState()
    val connected by gamepads.connected.collectAsState()
    val device by gamepads.device.collectAsState()
    val servers = remember(services) { ServersModule.of(services) }
    val serversState by servers.store.state.collectAsState()
    val joinTarget = remember { mutableStateOf<JoinTarget?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var focus by remember { mutableStateOf(0 to 0) }
    val tracker = remember { FocusTracker(onFocused = { gamepads.focusedTile.value = it }) }

    // Keyboard shortcuts stay off while the controller screen is shown.
    DisposableEffect(services) {
        services.keyboardShortcuts.suspended = true
        KeyboardShortcutsDisposeEffect(services)
    }

    val worlds by produceState(emptyList<RecentWorld>(), instancesState.value) {
        value = withContext(Dispatchers.IO) { controllerScreenWorlds(instancesState, services) }
    }

    val exit = { services.settings.update { it.copy(controllerMode = false) } }
    val openSection = { id: String ->
        exit()
        context.navigator.selectSection(id)
    }
    val instances = instancesState.value.instances
    val playTiles = instances.map { instance ->
        Tile(
            id = "play:${instance.id}",
            title = instance.name,
            subtitle = if (instance.id in running) ControllerStrings.playing() else instance.minecraftVersion,
            onSelect = { context.shell.play(instance.id) },
        )
    }
    val worldTiles = worlds.map { recent ->
        Tile(
            id = "world:${recent.instanceId}/${recent.world.folder}",
            title = recent.world.name,
            subtitle = instances.firstOrNull { it.id == recent.instanceId }?.name,
            icon = ComposableSingletonsControllerMode.publicIcon,
            onSelect = { context.shell.play(recent.instanceId, quickPlay = QuickPlay.Singleplayer(recent.world.folder)) },
        )
    }
    val serverTiles = serversState.favorites.mapNotNull { favorite ->
        val address = ServerAddress.parse(favorite.address) ?: return@mapNotNull null
        val target = JoinTarget(favorite.name, address, JoinRequirement.Game(versions = emptyList()))
        Tile(
            id = "server:${favorite.id}",
            title = favorite.name,
            subtitle = favorite.address,
            icon = ComposableSingletonsControllerMode.dnsIcon,
            onSelect = { scope.launch { controllerScreenJoin(servers, context, target, joinTarget) } },
        )
    }
    val themeLabel = when (settings.themeMode) {
        ThemeMode.SYSTEM -> ControllerStrings.themeSystem()
        ThemeMode.LIGHT -> ControllerStrings.themeLight()
        ThemeMode.DARK -> ControllerStrings.themeDark()
    }
    val moreTiles = listOf(
        Tile("more:servers", ControllerStrings.servers(), ControllerStrings.opensFullLauncher(), ComposableSingletonsControllerMode.publicIcon) { openSection("servers") },
        Tile("more:friends", ControllerStrings.friends(), ControllerStrings.opensFullLauncher(), ComposableSingletonsControllerMode.peopleIcon) { openSection("friends") },
        Tile("more:settings", ControllerStrings.settings(), ControllerStrings.opensFullLauncher(), ComposableSingletonsControllerMode.settingsIcon) { openSection("settings") },
        Tile("more:theme", ControllerStrings.theme(themeLabel), null, ComposableSingletonsControllerMode.darkModeIcon) {
            services.settings.update { s ->
                s.copy(themeMode = ThemeMode.entries[(s.themeMode.ordinal + 1) % ThemeMode.entries.size])
            }
        },
        Tile("more:exit", ControllerStrings.exit(), null, ComposableSingletonsControllerMode.exitToAppIcon) { exit() },
    )
    val menuTiles = listOf(
        Tile("menu:settings", ControllerStrings.settings(), ControllerStrings.opensFullLauncher(), ComposableSingletonsControllerMode.secondSettingsIcon) {
            menuOpen = false
            openSection("settings")
        },
        Tile("menu:exit", ControllerStrings.exit(), null, ComposableSingletonsControllerMode.secondExitToAppIcon) {
            menuOpen = false
            exit()
        },
    )
    val rows = if (menuOpen) {
        listOf(ControllerStrings.menu() to menuTiles)
    } else {
        listOf(
            ControllerStrings.play() to playTiles,
            ControllerStrings.jumpBackIn() to worldTiles,
            ControllerStrings.servers() to serverTiles,
            ControllerStrings.more() to moreTiles,
        ).filter { it.second.isNotEmpty() }
    }
    // Keep the focus inside the rows shown now.
    val row = focus.first.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
    val col = focus.second.coerceIn(0, ((rows.getOrNull(row)?.second?.size ?: 1) - 1).coerceAtLeast(0))
    val focused = rows.getOrNull(row)?.second?.getOrNull(col)
    tracker.owner = focused?.id
    tracker.action = focused?.onSelect
    LaunchedEffect(focused?.id) { focused?.id?.let(tracker.onFocused) }

    val handle: (NavAction) -> Unit = { action ->
        when (action) {
            NavAction.UP -> focus = (row - 1).coerceAtLeast(0) to col
            NavAction.DOWN -> focus = (row + 1).coerceAtMost((rows.size - 1).coerceAtLeast(0)) to col
            NavAction.LEFT -> focus = row to (col - 1).coerceAtLeast(0)
            NavAction.RIGHT -> focus = row to col + 1
            NavAction.SELECT -> tracker.action?.invoke()
            NavAction.BACK -> if (menuOpen) menuOpen = false else focus = 0 to 0
            NavAction.MENU -> {
                menuOpen = !menuOpen
                focus = 0 to 0
            }
        }
    }
    val focusedNow = rememberUpdatedState(LocalWindowInfo.current.isWindowFocused)
    val currentHandle = rememberUpdatedState(handle)
    LaunchedEffect(gamepads) { gamepads.actions.collect(ControllerScreenCollector(services, focusedNow, currentHandle)) }

    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                val action = when (event.key) {
                    Key.DirectionUp -> NavAction.UP
                    Key.DirectionDown -> NavAction.DOWN
                    Key.DirectionLeft -> NavAction.LEFT
                    Key.DirectionRight -> NavAction.RIGHT
                    Key.Enter, Key.NumPadEnter -> NavAction.SELECT
                    Key.Escape -> NavAction.BACK
                    Key.M -> NavAction.MENU
                    else -> null
                } ?: return@onPreviewKeyEvent false
                handle(action)
                true
            },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(ControllerStrings.title(), style = MaterialTheme.typography.displaySmall)
            Text(
                ControllerStrings.hints(),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                when {
                    !gamepads.supported -> ControllerStrings.gamepadUnsupported()
                    connected && device != null -> ControllerStrings.gamepadConnectedNamed(device!!)
                    connected -> ControllerStrings.gamepadConnected()
                    else -> ControllerStrings.gamepadNone()
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (instances.isEmpty() && !menuOpen) {
                Text(ControllerStrings.noInstances(), style = MaterialTheme.typography.titleMedium)
            }
            rows.forEachIndexed { r, (title, tiles) ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        tiles.forEachIndexed { c, tile ->
                            ControllerTile(tile, selected = r == row && c == col) {
                                focus = r to c
                                tile.onSelect()
                            }
                        }
                    }
                }
            }
        }
    }

    joinTarget.value?.let { target ->
        GameJoinDialog(context, target, onDismiss = { joinTarget.value = null })
    }
}

@Composable
private fun ControllerTile(tile: Tile, selected: Boolean, onClick: () -> Unit) {
    val shape = MaterialTheme.shapes.large
    Column(
        Modifier
            .width(220.dp)
            .height(160.dp)
            .background(
                if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                shape,
            )
            .border(
                width = if (selected) 3.dp else 0.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.size(56.dp)) { tile.icon() }
        Spacer(Modifier.height(8.dp))
        Text(tile.title, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        tile.subtitle?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
