/*
 * Models a server's run states as a sealed set, each state carrying only its own data, such as
 * timestamps, a process id or crash details.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

sealed interface ServerRunState {
    data object Stopped : ServerRunState
    data class Starting(val startedAt: Long) : ServerRunState
    data class Online(val pid: Long, val startedAt: Long, val readyAt: Long) : ServerRunState
    data object Stopping : ServerRunState
    data object Sleeping : ServerRunState

    data class Crashed(
        val exitCode: Int,
        val reportFile: Path?,
        val summary: String?,
        val restartAt: Long?,
    ) : ServerRunState

    data class Failed(val error: UiText) : ServerRunState

    /**
     * True only for Starting, Online and Stopping, so Stopped, Sleeping, Crashed and Failed all
     * count as inactive.
     */
    val isActive: Boolean
        get() = this is Starting || this is Online || this is Stopping
}
