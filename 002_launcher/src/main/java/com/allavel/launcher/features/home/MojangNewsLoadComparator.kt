package com.allavel.launcher.features.home

import java.util.Comparator

/**
 * Arguments are swapped so newer dates sort before older ones.
 */
class MojangNewsLoadComparator<T> : Comparator<PatchNote> {
    override fun compare(
        a: PatchNote,
        b: PatchNote,
    ): Int = compareValues(b.date, a.date)
}
