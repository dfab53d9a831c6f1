package com.allavel.launcher.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.accessibility
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.accounts.HandoffDialog
import com.allavel.launcher.features.accounts.MicrosoftSignInDialog
import com.allavel.launcher.features.accounts.OfflinePlayDialog
import com.allavel.launcher.features.controller.ControllerModeHost
import com.allavel.launcher.features.importer.ui.MigrationPromptHost
import com.allavel.launcher.features.inbox.InboxHost
import com.allavel.launcher.features.shortcuts.ShortcutsHost
import com.allavel.launcher.features.trending.TrendingEffects
import com.allavel.launcher.features.update.UpdateBanner
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.theme.AppBackground
import kotlinx.coroutines.launch

/**
 * The window shell. Chooses chrome from the window size class — a sidebar on expanded windows, a
 * rail on medium ones, a top bar and a bottom bar on compact ones — and swaps the layout when
 * crossing a boundary. Hosts the permanent chrome (update banner, migration prompt, toasts) and the
 * shell-wide dialogs.
 */
@Composable
fun AppShell(
    services: AppServices,
    navigator: Navigator,
    shell: ShellController,
) {
    val sizeClass = LocalWindowSizeClass.current
    // Built once per size-class change.
    val features = remember(sizeClass) {
        // A new context on every size-class change. The feature region still keeps its state
        // because it is movable content.
        FeatureContext(services, navigator, shell, sizeClass)
    }

    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val language = LocalLanguage.current

    // Routes "open" deep links to the navigator; registered once and removed again on dispose.
    DisposableEffect(Unit) {
        // The handler keeps the scope and navigator from the first composition. Deep-link work it
        // launches is cancelled when the shell leaves composition.
        services.deepLinks.register("open") { uri -> scope.launch { openDeepLink(uri, navigator, services) } }
        onDispose { services.deepLinks.unregister("open") }
    }

    // One styling for every toast, whatever the feature that sent it. Restarts its collection
    // when the chosen language changes.
    LaunchedEffect(language) {
        // Each message gets its own coroutine because showSnackbar suspends until the snackbar is
        // dismissed, so collecting inline would hold back every later message. The host still
        // shows one snackbar at a time. These coroutines live in the shell scope, so a language
        // change that restarts this effect does not cancel a toast already showing, and it keeps
        // its original wording.
        services.notifier.messages.collect { message ->
            scope.launch {
                snackbar.showSnackbar(Localizer.render(message, language), duration = SnackbarDuration.Short)
            }
        }
    }

    Surface(
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Box(
            Modifier.fillMaxSize()
                // The mouse back button pops the shell history.
                .onPointerEvent(PointerEventType.Press) {
                    if (it.buttons.isBackPressed) navigator.pop()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val appearance by services.settings.state.collectAsState()
            // The background image is shown only with the themes beta on and high contrast off.
            val showImage = isEnabled(appearance, BetaFeature.THEMES) && !appearance.accessibility.highContrast
            AppBackground(
                services.paths.root.resolve("backgrounds"),
                if (showImage) appearance.backgroundImage else null,
                appearance.backgroundDim,
                appearance.backgroundBlur,
            )

            // Movable so the feature region keeps its state when the layout switches between
            // size classes.
            val content = remember {
                // Remembered without keys so the same movable instance is called from whichever
                // branch is active. Exactly one branch calls it per composition, which lets its
                // state move across branches instead of resetting.
                movableContentOf { context: FeatureContext, modifier: Modifier -> FeatureRegion(context, modifier) }
            }
            when (sizeClass) {
                WindowSizeClass.EXPANDED -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    Sidebar(features, Modifier.width(256.dp).fillMaxHeight())
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // weight(1f) gives the feature region whatever width remains after the 256.dp
                    // sidebar and the divider.
                    content(features, Modifier.weight(1f).fillMaxHeight())
                }
                WindowSizeClass.MEDIUM -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    Rail(features)
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    content(features, Modifier.weight(1f).fillMaxHeight())
                }
                WindowSizeClass.COMPACT -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CompactTopBar(features)
                    // Takes the height left between the top bar and the bottom bar.
                    content(features, Modifier.weight(1f).fillMaxWidth())
                    BottomBar(features)
                }
            }

            // Per-feature shell effects for every shown feature, plus the always-on hosts.
            val shown = features.shownFeatures()
            // Reruns whenever the shown list or the current feature changes, cancelling the run
            // before it.
            LaunchedEffect(shown, navigator.currentFeatureId) { syncShownFeatures(shown, navigator) }
            // Keyed by id so each feature's effects keep their state when features are added,
            // removed or reordered, rather than being matched by position.
            shown.forEach { feature -> key(feature.id) { feature.ShellEffects(features) } }
            ShortcutsHost(features)
            InboxHost(features)
            TrendingEffects(features)
            ControllerModeHost(features)
            MigrationPromptHost(features)

            // The update banner floats at the top edge, clear of any bottom bar.
            UpdateBanner(services, Modifier.align(Alignment.TopEnd).padding(16.dp))
            // The snackbar clears the bottom bar so it is never drawn behind it on compact.
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (sizeClass.isCompact) 88.dp else 16.dp),
                snackbar = { data -> androidx.compose.material3.Snackbar(snackbarData = data) },
            )
        }
    }

    // Microsoft sign-in; while a launch is pending it also offers handing that launch to the
    // Minecraft launcher.
    if (shell.microsoftSignInVisible) {
        MicrosoftSignInDialog(
            onClose = shell::onMicrosoftSignInClosed,
            onLaunchVanilla = if (shell.pendingLaunchId != null) shell::usePendingLaunchWithMinecraftLauncher else null,
        )
    }

    OfflinePlayDialog(services, shell)

    // Explains a hand-off to the official launcher, with the ways back. Shown over every surface.
    val handoffNotice by services.officialLauncher.notice.collectAsState()
    handoffNotice?.let { notice ->
        HandoffDialog(
            notice = notice,
            onDismiss = services.officialLauncher::dismissNotice,
            onDisableIntegration = {
                services.officialLauncher.dismissNotice()
                scope.launch {
                    // The notice is already dismissed by this point. The settings write runs
                    // afterwards in the shell scope, so it is cancelled if the shell leaves
                    // composition first.
                    services.settings.update { it.copy(officialLauncherIntegration = LauncherSettings.OFFICIAL_LAUNCHER_OFF) }
                }
            },
            onOpenSettings = { navigator.selectSection("settings") },
        )
    }
}
