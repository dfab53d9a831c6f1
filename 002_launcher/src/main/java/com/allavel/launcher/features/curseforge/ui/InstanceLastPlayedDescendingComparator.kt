package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.instances.Instance

/**
 * Sort: most-recently-played first; falls back to [Instance.createdAt] when lastPlayedAt is
 * null.
 */
class InstanceLastPlayedDescendingComparator : Comparator<Instance> {
    override fun compare(a: Instance, b: Instance): Int {
        // Operands are swapped, b's time against a's, so later times sort first.
        val at = b.lastPlayedAt ?: b.createdAt
        val bt = a.lastPlayedAt ?: a.createdAt
        return compareValues(at, bt)
    }
}
