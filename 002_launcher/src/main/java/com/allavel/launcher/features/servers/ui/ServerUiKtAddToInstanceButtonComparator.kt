package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.instances.Instance

/**
 * Default instance ordering that puts the most-recently-played at the
 * top. `lastPlayedAt` can be null for never-launched instances; we
 * fall back to `createdAt`.
 */
private class AddToInstanceButtonComparator<T> : Comparator<Instance> {
    /**
     * b is passed before a, so the order is descending: newer play or creation times sort first.
     */
    override fun compare(
        a: Instance,
        b: Instance,
    ): Int = compareValues(b.lastPlayedAt ?: b.createdAt, a.lastPlayedAt ?: a.createdAt)
}
