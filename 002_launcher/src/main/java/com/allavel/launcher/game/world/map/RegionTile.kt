package com.allavel.launcher.game.world.map

import java.nio.file.Path

/** A region file with its region coordinates, modification time and size. */
data class RegionTile(val x: Int, val z: Int, val file: Path, val modified: Long, val size: Long)
