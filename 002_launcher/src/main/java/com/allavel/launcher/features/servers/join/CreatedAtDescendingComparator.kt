/*
 * Orders by the wrapped comparator and breaks only its ties by putting the instance with the later
 * createdAt first.
 */
package com.allavel.launcher.features.servers.join

import com.allavel.launcher.instances.Instance

/** Tie-breaker: most recently created first. */
class CreatedAtDescendingComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    /**
     * Passing b before a reverses compareValues, so newer instances sort earlier.
     */
    override fun compare(a: T, b: T): Int = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as Instance).createdAt, (a as Instance).createdAt)
}
