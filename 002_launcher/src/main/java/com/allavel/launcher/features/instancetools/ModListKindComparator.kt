/*
 * Orders entries by the declaration position of their ContentKind, so sections follow that enum's
 * order.
 */
package com.allavel.launcher.features.instancetools

/** Group by section first. */
class ModListKindComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ModListEntry).kind.ordinal, (b as ModListEntry).kind.ordinal)
}
