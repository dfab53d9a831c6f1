package com.allavel.launcher.game.launch

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/**
 * Inputs for resolving one instance's LaunchTuning, combining its values with the launcher-wide
 * settings.
 */
data class LaunchTuningInput(
    val instance: Instance,
    val global: LauncherSettings,
    /** The game directory. */
    val gameDir: Path,
    /** Major version of the Java used; null when unknown. */
    val javaMajor: Int?,
    val maxMemoryMb: Int,
    val minMemoryMb: Int,
    val usesDefaultMemory: Boolean,
    /** User JVM arguments. */
    val jvmArgs: List<String>,
)
