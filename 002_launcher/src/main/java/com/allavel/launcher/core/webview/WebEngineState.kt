package com.allavel.launcher.core.webview

import com.allavel.launcher.i18n.UiText

/**
 * Sealed, so a when over these states must cover every case.
 */
sealed interface WebEngineState {
    data object Unsupported : WebEngineState

    /** Not installed yet; carries the size of any partial download and the expected total. */
    data class NotInstalled(val partialBytes: Long, val totalBytes: Long) : WebEngineState

    /**
     * Example: 50 of 200 bytes gives 0.25; a downloaded count above the total is clamped to 1.
     */
    data class Downloading(val downloaded: Long, val total: Long) : WebEngineState {
        /** Download progress in 0..1, or 0 while the total size is unknown. */
        val fraction: Float
            get() = if (total > 0L) (downloaded.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f
    }

    /** Download finished; the archive is being extracted. */
    data object Extracting : WebEngineState

    data object Installed : WebEngineState

    data object Starting : WebEngineState

    data object Ready : WebEngineState

    /**
     * @property message What went wrong.
     */
    data class Failed(val message: UiText) : WebEngineState

    /** The engine can only be used after the app is restarted. */
    data object RestartRequired : WebEngineState
}
