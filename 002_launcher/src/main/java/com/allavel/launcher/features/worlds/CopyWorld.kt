/*
 * Copies one world folder from an instance's game directory into another instance's game
 * directory.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.instances.Instance

internal suspend fun copyWorld(
    module: WorldsModule,
    instance: Instance,
    folder: String,
    target: Instance,
): String =
    module.files.copy(module.gameDir(instance.id), folder, module.gameDir(target.id))
