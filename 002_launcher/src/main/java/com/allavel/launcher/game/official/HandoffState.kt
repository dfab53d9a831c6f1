package com.allavel.launcher.game.official

import com.allavel.launcher.game.InstallProgress
import com.allavel.launcher.i18n.UiText

/**
 * Where a one-off handoff stands for the Home Play button.
 */
sealed interface HandoffState {
    /**
     * Only Preparing counts as active. Opened, Failed and NotInstalled are outcomes of a handoff
     * that has already ended, so each of them reports false.
     */
    val isActive: Boolean get() = this is Preparing

    /**
     * Play was pressed and the client hasn't been opened yet. [progress] is the
     * install progress, or null when there is none to report.
     */
    data class Preparing(
        val progress: InstallProgress?,
    ) : HandoffState

    /**
     * The client was handed off. [at] is when, [versionId] is the version it
     * opened as.
     */
    data class Opened(
        val at: Long,
        val profileName: String,
        val versionId: String,
        val withClient: Boolean,
    ) : HandoffState

    /** Nothing was handed off. */
    data class Failed(
        val error: UiText,
    ) : HandoffState

    /**
     * Nothing was handed off because the launcher isn't installed yet.
     */
    data object NotInstalled : HandoffState
}
