package com.allavel.launcher.game.official

import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager
import com.allavel.launcher.core.webview.WebEngine
import com.allavel.launcher.features.accounts.SignInStep

import java.awt.KeyboardFocusManager

/**
 * Sign-in via the app's own WebEngine window.
 *
 * Emits [onStep] [SignInStep]s as the flow advances and returns the signed-in [MicrosoftAccount].
 */
suspend fun signInWithBrowser(
    engine: WebEngine,
    microsoft: MicrosoftAccountManager,
    windowTitle: String,
    onStep: (SignInStep) -> Unit,
    onWindowOpened: () -> Unit,
): MicrosoftAccount {
    // The login window needs a ready engine, so this check comes first.
    val ready = requireReadyEngine(engine) { onStep(SignInStep.Engine) }

    onStep(SignInStep.WindowOpen)
    // Read before sign-in to parent the login window; null when no window is active.
    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    return microsoft.signInWithBrowser({ onStep(SignInStep.Verifying) }) { url ->
        awaitBrowserRedirect(ready, url, windowTitle, owner, onWindowOpened)
    }
}
