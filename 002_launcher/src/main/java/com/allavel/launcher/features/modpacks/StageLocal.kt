package com.allavel.launcher.features.modpacks

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage

/**
 * Callback que traduce los hitos del instalador al progreso de la tarea.
 */
private class StageLocal(
    private val progress: TaskProgress,
) : (ModpackStage) -> Unit {
    /**
     * Each stage goes straight to progress.stage, so task progress follows the installer's
     * milestones as they arrive.
     */
    override fun invoke(stage: ModpackStage) = progress.stage(stage)
}
