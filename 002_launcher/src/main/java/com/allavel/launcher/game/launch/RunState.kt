/*
 * Models a game session's lifecycle as a closed set of states, from idle through preparing and
 * running to exited or failed; each state carries only that phase's data.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.game.InstallProgress
import com.allavel.launcher.i18n.UiText

/**
 * État d'une session de jeu.
 */
sealed interface RunState {
    data object Idle : RunState
    data class Preparing(val progress: InstallProgress) : RunState
    data class Running(val pid: Long, val startedAt: Long) : RunState
    data class Exited(
        val exitCode: Int,
        val durationSeconds: Long,
        val killed: Boolean,
        val crash: CrashInfo?,
    ) : RunState
    data class Failed(val error: UiText, val offlineAvailable: Boolean = false) : RunState

    /**
     * True only while preparing or running; Idle, Exited and Failed all count as inactive.
     */
    val isActive: Boolean get() = this is Preparing || this is Running
}
