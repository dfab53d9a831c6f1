package com.allavel.launcher.features.worlds.maps

import com.allavel.launcher.instances.Instance

/** "Recently played" sort: most recent first, by lastPlayedAt, falling back to
 *  createdAt for worlds that were never played. */
class MostRecentFirstComparator : Comparator<Instance> {
    /**
     * b is passed first, so later timestamps sort earlier.
     */
    override fun compare(a: Instance, b: Instance): Int =
        compareValues(b.lastPlayedAt ?: b.createdAt, a.lastPlayedAt ?: a.createdAt)
}
