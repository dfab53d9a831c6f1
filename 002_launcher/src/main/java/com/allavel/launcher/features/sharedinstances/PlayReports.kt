package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.game.launch.RunState

/**
 * Maps a [RunState] to play report fields. "killed" must not count as a crash.
 */
internal object PlayReports {
    /** True once the game can no longer be running. */
    fun isOver(state: RunState): Boolean = state is RunState.Exited || state is RunState.Failed

    /**
     * Did the game crash? Tri-state:
     *  - user killed -> false (never a crash, even with a leftover crash report)
     *  - clean exit  -> false
     *  - crash report-> true
     *  - never started (Failed) or unknown -> null
     */
    fun crashed(end: RunState): Boolean? = when (end) {
        is RunState.Exited -> !end.killed && end.crash != null
        else -> null
    }
}
