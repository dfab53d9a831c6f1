@file:JvmName("ModpackPlanKt")

package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.core.tasks.TaskProgress

/** Reports a [ModpackStage] as fraction and label on this [TaskProgress]. */
fun TaskProgress.stage(stage: ModpackStage) {
    // A null fraction is passed on as is, not replaced by zero.
    report(stage.fraction, stage.label)
}
