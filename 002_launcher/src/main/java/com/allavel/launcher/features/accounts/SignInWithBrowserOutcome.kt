package com.allavel.launcher.features.accounts

import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.MicrosoftAccountManager
import com.allavel.launcher.core.webview.WebEngine

import java.awt.KeyboardFocusManager

/**
 * Browser sign-in: reports each [SignInStep] through `onStep` while the engine starts,
 * the login window opens and the account is verified.
 */
internal suspend fun signInWithBrowserOutcome(
    engine: WebEngine,
    microsoft: MicrosoftAccountManager,
    windowTitle: String,
    onStep: (SignInStep) -> Unit,
    onWindowOpened: () -> Unit,
): MicrosoftAccount {
    // Wait for the web engine, reporting the Engine step while it starts.
    val ready = requireReadyEngine(engine) { onStep(SignInStep.Engine) }

    // Reported once the engine is ready but before the window shows; onWindowOpened marks when it
    // actually opens.
    onStep(SignInStep.WindowOpen)

    // The currently active window owns the login window.
    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    // The redirect wait uses ready, the started engine, rather than engine; Verifying is reported
    // through the first callback.
    return microsoft.signInWithBrowser({ onStep(SignInStep.Verifying) }) { url ->
        awaitRedirectOutcome(ready, url, windowTitle, owner, onWindowOpened)
    }
}
