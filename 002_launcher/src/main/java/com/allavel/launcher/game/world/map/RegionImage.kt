package com.allavel.launcher.game.world.map

/** One region's pixels, plus how many chunks were read, skipped and unsupported. */
class RegionImage(
    val pixels: IntArray,
    val chunks: Int,
    val skipped: Int,
    val unsupported: Int,
) {
    companion object {
        /**
         * Side length of a region in blocks: 32 chunks of 16 blocks each.
         */
        const val SIZE = 512
    }
}
