package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.accessibility
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.controller.ControllerModeHost
import com.allavel.launcher.features.importer.ui.MigrationPromptHost
import com.allavel.launcher.features.inbox.InboxHost
import com.allavel.launcher.features.shortcuts.ShortcutsHost
import com.allavel.launcher.features.trending.TrendingEffects
import com.allavel.launcher.features.update.UpdateBanner
import com.allavel.launcher.ui.theme.AppBackground

@Composable
fun AppShell(
    navigator: Navigator,
    services: AppServices,
    sizeClass: WindowSizeClass,
) {
    // Rebuilt only when navigator or services change.
    val context = remember(navigator, services) { FeatureContext(navigator, services) }
    val snackbar = remember { SnackbarHostState() }
    AppShellContent(navigator, services, sizeClass, context, snackbar)
}

@Composable
private fun AppShellContent(
    navigator: Navigator,
    services: AppServices,
    sizeClass: WindowSizeClass,
    context: FeatureContext,
    snackbar: SnackbarHostState,
) {
    // Sees presses anywhere inside the shell, including over child content.
    Box(
        Modifier
            .fillMaxSize()
            .onPointerEvent(PointerEventType.Press) { event ->
                onShellPointerEvent(navigator, this, event)
            },
    ) {
        val appearance by services.settings.state.collectAsState()
        // Null unless the THEMES beta is enabled and high contrast is off.
        val background = appearance.backgroundImage.takeIf { isEnabled(appearance, BetaFeature.THEMES) && !appearance.accessibility.highContrast }
        AppBackground(
            backgroundsDir = services.paths.root.resolve("backgrounds"),
            imageFileName = background,
            dim = appearance.backgroundDim,
            blurPx = appearance.backgroundBlur,
        )
        // Movable so the feature content keeps its state when the layout switches between size classes.
        val content = remember {
            movableContentOf { ctx: FeatureContext, modifier: Modifier -> ShellContent(ctx, modifier) }
        }
        // The movable content must be invoked exactly once per composition; each branch calls it
        // once, so its state moves into the new layout instead of being duplicated or reset.
        when (sizeClass) {
            WindowSizeClass.EXPANDED -> {
                Row(Modifier.fillMaxSize()) {
                    Sidebar(context, Modifier.width(256.dp).fillMaxHeight())
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    content(context, Modifier.weight(1f).fillMaxHeight())
                }
            }
            WindowSizeClass.MEDIUM -> {
                Row(Modifier.fillMaxSize()) {
                    Rail(context)
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    content(context, Modifier.weight(1f).fillMaxHeight())
                }
            }
            WindowSizeClass.COMPACT -> {
                Column(Modifier.fillMaxSize()) {
                    CompactTopBar(context)
                    content(context, Modifier.weight(1f).fillMaxWidth())
                    BottomBar(context)
                }
            }
        }
        val features = shownFeatures(context)
        val current = navigator.currentFeatureId
        // Restarts whenever the shown feature list or the current feature id changes; current is
        // read here only so that navigation restarts the effect.
        LaunchedEffect(features, current) { shellEffectBlock(features, navigator) }
        // Keyed by id so each feature's effect state stays with that feature when the list
        // reorders or loses entries.
        features.forEach { feature -> key(feature.id) { feature.ShellEffects(context) } }
        ShortcutsHost(context)
        InboxHost(context)
        TrendingEffects(context)
        ControllerModeHost(context)
        MigrationPromptHost(context)
        // Drawn after the layout, so the banner and snackbar sit above the feature content in the
        // Box.
        UpdateBanner(services, Modifier.align(Alignment.TopEnd).padding(16.dp))
        // The compact layout gets a larger bottom inset because the BottomBar occupies the bottom
        // edge there.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (sizeClass.isCompact) 88.dp else 16.dp),
            snackbar = { data -> Snackbar(data) },
        )
    }
}
