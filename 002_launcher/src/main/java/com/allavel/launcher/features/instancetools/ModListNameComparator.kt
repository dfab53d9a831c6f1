/*
 * Wraps another comparator and breaks its ties by name, lowercased under the root locale so letter
 * case never changes the order.
 */
package com.allavel.launcher.features.instancetools

import java.util.Locale

/** Then within a section: alphabetical by display name. */
class ModListNameComparator<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        // Names that are equal after lowercasing return 0, so a stable sort keeps such entries in
        // their input order.
        return compareValues(
            (a as ModListEntry).name.lowercase(Locale.ROOT),
            (b as ModListEntry).name.lowercase(Locale.ROOT),
        )
    }
}
