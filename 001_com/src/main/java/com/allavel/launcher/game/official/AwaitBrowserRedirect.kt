package com.allavel.launcher.game.official

import com.allavel.launcher.core.webview.WebEngine
import com.allavel.launcher.features.accounts.MicrosoftLoginWindow

import java.awt.Window

/**
 * Opens the sign-in URL in a [MicrosoftLoginWindow] backed by the app's own [WebEngine] and
 * resolves with the redirect URL it reports.
 */
internal suspend fun awaitBrowserRedirect(
    ready: WebEngine,
    url: String,
    windowTitle: String,
    owner: Window?,
    onWindowOpened: () -> Unit,
): String {
    // Each call takes a client from the already-ready engine, then suspends until the login window
    // reports the redirect.
    val client = ready.newClient()
    return MicrosoftLoginWindow.awaitRedirect(client, url, windowTitle, owner) { onWindowOpened() }
}
