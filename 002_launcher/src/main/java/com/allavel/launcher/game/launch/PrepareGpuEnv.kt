package com.allavel.launcher.game.launch

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.game.PreparedGame
import com.allavel.launcher.instances.Instance

/**
 * Builds the environment for the dedicated GPU, logging its progress into the
 * game log buffer.
 */
internal suspend fun prepareGpuEnv(
    dedicatedGpu: DedicatedGpu,
    prepared: PreparedGame,
    current: Instance,
    global: LauncherSettings,
    buffer: GameLogBuffer,
): Map<String, String> {
    val javaPath = prepared.java
    // The GPU choice depends on both the instance and the global settings.
    val wanted = dedicatedGpu.wanted(current, global)
    // Only the text is passed, so progress lines get launcherLine's default level.
    return dedicatedGpu.prepare(javaPath, wanted) { LaunchService.launcherLine(buffer, it) }
}
