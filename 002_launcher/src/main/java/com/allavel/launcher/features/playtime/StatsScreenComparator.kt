package com.allavel.launcher.features.playtime

import com.allavel.launcher.instances.Instance

/**
 * Comparator that sorts instances by playtime descending (most played first).
 */
class StatsScreenComparator() : Comparator<Instance> {
    /**
     * Passing b before a reverses natural order, giving descending playtime.
     */
    override fun compare(a: Instance, b: Instance): Int =
        compareValues(b.playtimeSeconds, a.playtimeSeconds)
}
