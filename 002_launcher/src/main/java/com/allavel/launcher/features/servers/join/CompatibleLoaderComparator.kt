package com.allavel.launcher.features.servers.join

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * Tie-breaker: prefers instances whose loader matches [exact] when [previous] doesn't
 * already discriminate.
 */
class CompatibleLoaderComparator<T>(
    private val previous: Comparator<T>,
    private val exact: LoaderType,
) : Comparator<T> {
    /**
     * A nonzero result from previous always stands. Otherwise an instance whose loader matches
     * keys 0 and sorts first. Elements that are not Instances throw on the cast.
     */
    override fun compare(a: T, b: T): Int = previous.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            if ((a as Instance).loader == exact) 0 else 1,
            if ((b as Instance).loader == exact) 0 else 1,
        )
}
