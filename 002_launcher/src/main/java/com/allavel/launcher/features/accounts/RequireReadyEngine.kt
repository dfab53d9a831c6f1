package com.allavel.launcher.features.accounts

import com.allavel.launcher.core.webview.WebEngine
import com.allavel.launcher.core.webview.WebEngineState
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.flow.first

/**
 * Returns [engine] once it is ready to host the login window. When it is not ready yet,
 * [onWaiting] runs once (the dialog then shows the web-engine step: download offer, progress,
 * start) and an installed engine is started. Throws [LoginWindowUnavailableException] when the
 * engine is unsupported here, failed, or needs a restart.
 */
internal suspend fun requireReadyEngine(engine: WebEngine, onWaiting: () -> Unit): WebEngine {
    if (engine.state.value == WebEngineState.Ready) return engine
    onWaiting()
    engine.start()
    val settled = engine.state.first {
        it == WebEngineState.Ready || it == WebEngineState.Unsupported ||
            it == WebEngineState.RestartRequired || it is WebEngineState.Failed
    }
    return when (settled) {
        is WebEngineState.Failed -> throw LoginWindowUnavailableException(settled.message)
        WebEngineState.Unsupported -> throw LoginWindowUnavailableException(UiText.of(WebEngineStrings.unsupported))
        WebEngineState.RestartRequired -> throw LoginWindowUnavailableException(UiText.of(WebEngineStrings.restartRequired))
        else -> engine
    }
}
