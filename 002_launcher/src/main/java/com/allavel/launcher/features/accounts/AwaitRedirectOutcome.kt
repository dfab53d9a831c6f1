package com.allavel.launcher.features.accounts

import com.allavel.launcher.core.webview.WebEngine

import java.awt.Window

/**
 * Creates a fresh webview client for this attempt and waits in the login window
 * for the redirect, returning the redirect URL.
 */
internal suspend fun awaitRedirectOutcome(
    engine: WebEngine,
    url: String,
    windowTitle: String,
    owner: Window?,
    onWindowOpened: () -> Unit,
): String {
    // Runs on every call, so each sign-in attempt gets its own client and none is reused across
    // attempts.
    val session = engine.newClient()
    return MicrosoftLoginWindow.awaitRedirect(session, url, windowTitle, owner) { onWindowOpened() }
}
