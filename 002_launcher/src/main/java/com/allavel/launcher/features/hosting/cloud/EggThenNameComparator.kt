package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.api.Egg

/** Orders by [previous]; ties fall back to the egg name. */
private class EggThenNameComparator(private val previous: Comparator<Egg>) : Comparator<Egg> {
    override fun compare(a: Egg, b: Egg): Int {
        val byRank = previous.compare(a, b)
        // Eggs with the same rank and the same name still compare as 0.
        return if (byRank != 0) byRank else compareValues(a.name, b.name)
    }
}
