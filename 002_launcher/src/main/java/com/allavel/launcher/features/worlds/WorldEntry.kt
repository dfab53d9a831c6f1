package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.WorldInfo
import java.nio.file.Path

/** Un mondo dentro un'istanza, con i metadati se disponibili. */
internal data class WorldEntry(
    val folder: String,
    val dir: Path,
    val info: WorldInfo?,
) {
    /**
     * Falls back to the folder name when metadata or its name is missing.
     */
    val name: String get() = info?.name ?: folder
}
