package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.Datapack
import com.allavel.launcher.instances.Instance

/**
 * Actions the datapacks section runs against the [WorldsModule].
 */
suspend fun setDatapackEnabledInWorld(
    module: WorldsModule,
    instance: Instance,
    worldFolder: String,
    datapack: Datapack,
    enabled: Boolean,
) {
    // Passes everything straight to the module; no checks happen here.
    module.setDatapackEnabled(instance, worldFolder, datapack, enabled)
}

/**
 * Suspends until the module's removal call returns, so callers can refresh the list afterwards.
 */
suspend fun removeDatapackFromWorld(
    module: WorldsModule,
    instance: Instance,
    worldFolder: String,
    datapack: Datapack,
) {
    module.removeDatapack(instance, worldFolder, datapack)
}
