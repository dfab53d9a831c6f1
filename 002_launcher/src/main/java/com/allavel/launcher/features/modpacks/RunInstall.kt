package com.allavel.launcher.features.modpacks

import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Envuelve una instalación con el texto de éxito y la acción "abrir".
 */
private suspend fun runInstall(
    progress: TaskProgress,
    block: suspend (TaskProgress) -> Instance,
): TaskDone =
    block(progress).let { instance ->
        TaskDone(
            message = UiText.of(ModpacksStrings.installDone, instance.name),
            action = TaskAction.OpenInstance(instance.id, UiText.of(ModpacksStrings.open)),
        )
    }
