/*
 * Orders embedded entries by path, using the path type's natural ordering.
 */
package com.allavel.launcher.features.modpacks.enzpack

import kotlin.comparisons.compareValues

/** [EnzEmbedded] ordered by [EnzEmbedded.path]. */
internal class EnzEmbeddedComparator : Comparator<EnzEmbedded> {
    /**
     * compareValues places a null path before any non-null one.
     */
    override fun compare(a: EnzEmbedded, b: EnzEmbedded): Int = compareValues(a.path, b.path)
}
