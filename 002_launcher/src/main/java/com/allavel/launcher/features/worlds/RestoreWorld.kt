/*
 * Restores a world backup into the instance's game directory and returns the Path that
 * files.restore gives back.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

internal suspend fun restoreWorld(
    module: WorldsModule,
    instance: Instance,
    backup: WorldBackup,
): Path = module.files.restore(instance.id, module.gameDir(instance.id), backup)
