package com.allavel.launcher.game.launch

import com.allavel.launcher.game.InstallProgress

/**
 * Latest known state of an in-progress test launch.
 */
sealed interface TestLaunchStatus {
    /**
     * Preparing holds the latest InstallProgress; Running holds a start time in milliseconds.
     */
    data class Preparing(val progress: InstallProgress) : TestLaunchStatus
    data class Running(val sinceMs: Long) : TestLaunchStatus
}
