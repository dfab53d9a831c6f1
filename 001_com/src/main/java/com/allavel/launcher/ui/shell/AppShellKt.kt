package com.allavel.launcher.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.accounts.HandoffDialog
import com.allavel.launcher.features.accounts.MicrosoftSignInDialog
import com.allavel.launcher.features.accounts.OfflinePlayDialog
import com.allavel.launcher.i18n.LocalLanguage
import kotlinx.coroutines.launch

// The AppShell composable lays out the shell surface, its sign-in and offline dialogs,
// and the official launcher handoff notice.
@Composable
fun AppShell(services: AppServices, navigator: Navigator, shell: ShellController) {
    val sizeClass = LocalWindowSizeClass.current
    // Rebuilt only when the window size class changes.
    val context = remember(sizeClass) { FeatureContext(services, navigator, shell, sizeClass) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val language = LocalLanguage.current
    // Keyed on Unit, so hotkeys start once when AppShell enters composition and stop when it
    // leaves, not on each recomposition.
    DisposableEffect(Unit) {
        val macros = LauncherMacrosEngine(services, scope, navigator)
        val hotkeys = HotkeyManager(macros)
        hotkeys.start()
        onDispose { hotkeys.stop() }
    }
    // Restarted whenever the language changes so messages are shown in the current language.
    LaunchedEffect(language) {
        services.notifier.messages.collect { message ->
            val text = language(message.text)
            // showSnackbar suspends until this snackbar is dismissed or its action is pressed, so
            // the next message waits. A message with an action stays up indefinitely.
            val result = snackbar.showSnackbar(
                message = text,
                actionLabel = message.action?.label?.let(language),
                duration = if (message.action == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
            )
            // The action runs only when the user pressed it, not on timeout or swipe.
            if (result == SnackbarResult.ActionPerformed) {
                message.action?.invoke?.invoke()
            }
        }
    }
    Surface(color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        AnimatedContent(
            targetState = navigator.selectedSection,
            label = "appSection",
            content = contentLambda(navigator, services, sizeClass, context, snackbar),
        )
    }
    if (shell.microsoftSignInVisible) {
        MicrosoftSignInDialog(
            onDismiss = shell::onMicrosoftSignInClosed,
            onOpenMinecraft = shell::usePendingLaunchWithMinecraftLauncher.takeIf { shell.pendingLaunchId != null },
        )
    }
    OfflinePlayDialog(services, shell)
    val handoff by services.officialLauncher.notice.collectAsState()
    handoff?.let { notice ->
        HandoffDialog(
            notice = notice,
            onDismiss = services.officialLauncher::dismissNotice,
            onSolve = { services.officialLauncher.dismissNotice(); scope.launch { handoffAction(services) } },
            onOpenModels = { navigator.selectSection("settings") },
        )
    }
}
