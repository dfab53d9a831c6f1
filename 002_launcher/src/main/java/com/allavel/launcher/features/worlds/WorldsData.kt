package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.WorldBackup

/** Snapshot dei mondi di un'istanza con i backup di ognuno. */
internal data class WorldsData(
    val worlds: List<WorldEntry>,
    val backups: Map<String, List<WorldBackup>>,
)
