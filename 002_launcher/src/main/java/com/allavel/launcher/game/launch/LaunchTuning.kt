package com.allavel.launcher.game.launch

import java.nio.file.Path

/**
 * Resolved memory and JVM arguments for a launch.
 */
data class LaunchTuning(
    val maxMemoryMb: Int,
    val minMemoryMb: Int,
    /** JVM arguments for the game. */
    val jvmArgs: List<String>,
    /** Arguments for the launcher's own JVM. */
    val launcherJvmArgs: List<String> = emptyList(),
    /** Lines for the log of this launch. */
    val lines: List<String> = emptyList(),
    /** Warnings; empty when there are none. */
    val warnings: List<String> = emptyList(),
    /** GC log path; null when there is none. */
    val gcLog: Path? = null,
)
