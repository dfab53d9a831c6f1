package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.instances.Instance
import kotlin.comparisons.compareValues

// Orders instances by last played time, falling back to creation time.
internal class InstanceLastPlayedDescendingComparator : Comparator<Instance> {
    override fun compare(a: Instance, b: Instance): Int {
        // Keys come from the opposite arguments, so later timestamps sort before earlier ones.
        val aKey = b.lastPlayedAt ?: b.createdAt
        val bKey = a.lastPlayedAt ?: a.createdAt
        return compareValues(aKey, bKey) // newest first
    }
}
