/*
 * Holds a block's map color, biome tint kind and water flag.
 */
package com.allavel.launcher.game.world.map

data class BlockLook(val color: Int, val tint: Tint = Tint.NONE, val water: Boolean = false) {
    enum class Tint { NONE, GRASS, FOLIAGE, WATER }

    companion object {
        val SKIP = BlockLook(-1)
    }
}
