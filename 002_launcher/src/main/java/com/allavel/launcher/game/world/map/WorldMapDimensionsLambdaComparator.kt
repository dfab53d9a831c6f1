/*
 * Orders paths by their last name element only, so equal names in different folders compare as
 * equal.
 */
package com.allavel.launcher.game.world.map

import kotlin.io.path.name

/** Sorts paths by file name. */
private class WorldMapDimensionsLambdaComparator : java.util.Comparator<java.nio.file.Path> {
    /**
     * The ordering is case-sensitive and follows UTF-16 code units.
     */
    override fun compare(a: java.nio.file.Path, b: java.nio.file.Path): Int = a.name.compareTo(b.name)
}
