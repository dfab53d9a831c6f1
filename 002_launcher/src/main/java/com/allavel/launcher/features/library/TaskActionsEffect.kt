package com.allavel.launcher.features.library

import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.ui.shell.FeatureContext

/** Opens the instance named by each [TaskAction.OpenInstance] emitted by the task
 * service. */
internal suspend fun taskActionsEffect(context: FeatureContext) {
    // Runs as long as the actions flow stays open, and pushes again for every repeated
    // OpenInstance.
    context.services.tasks.actions.collect { action ->
        when (action) {
            is TaskAction.OpenInstance -> context.navigator.push(InstanceDestination(action.instanceId))
        }
    }
}
