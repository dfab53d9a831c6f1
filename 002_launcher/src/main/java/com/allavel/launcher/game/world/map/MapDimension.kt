package com.allavel.launcher.game.world.map

import java.nio.file.Path

/**
 * Một dimension của world đang mở. [id] là namespaced id (vd "minecraft:overworld"),
 * [regionDir] trỏ về thư mục region của nó.
 */
data class MapDimension(
    val id: String,
    val regionDir: Path,
) {
    /** True for the Nether, which has a ceiling. */
    val ceiling: Boolean get() = id == NETHER

    /** [id] với ':' và '/' thay bằng '_'. */
    val key: String get() = id.replace(':', '_').replace('/', '_')

    companion object {
        // Its key is "minecraft_overworld", since ':' becomes '_'.
        const val OVERWORLD = "minecraft:overworld"
        // Only this exact string makes ceiling true; the match is case-sensitive and needs the
        // minecraft namespace.
        const val NETHER = "minecraft:the_nether"
        const val END = "minecraft:the_end"
    }
}
