package com.allavel.launcher.game.launch

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.game.PreparedGame
import com.allavel.launcher.instances.Instance

/** Compose les variables d'environnement du GPU dédié pour le Java du jeu. */
internal class GpuEnvironment(
    private val gpu: DedicatedGpu,
    private val prepared: PreparedGame,
    private val current: Instance,
    private val global: LauncherSettings,
    private val buffer: GameLogBuffer,
) {
    suspend operator fun invoke(): Map<String, String> {
        val java = prepared.java
        // The wanted GPU depends on both the instance and the global launcher settings.
        val wanted = gpu.wanted(current, global)
        // Each message from the GPU setup is written into the game log buffer.
        return gpu.prepare(java, wanted) { text -> LaunchService.runLauncherLine(buffer, text) }
    }
}
