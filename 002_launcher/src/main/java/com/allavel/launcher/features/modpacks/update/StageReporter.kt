/*
 * Wraps a task's progress in a callback that reports modpack stages.
 */
package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage

/**
 * Each call to the returned function forwards its stage to progress.stage.
 */
private fun stageReporter(progress: TaskProgress): (ModpackStage) -> Unit =
    { modpackStage -> progress.stage(modpackStage) }
