package com.allavel.launcher.content

/** Last-played descending. */
class WorldsLastPlayedComparator : Comparator<Pair<WorldSummary, Long>> {
    /**
     * The operands are swapped to sort descending, so the largest value comes first.
     */
    override fun compare(a: Pair<WorldSummary, Long>, b: Pair<WorldSummary, Long>): Int =
        b.second.compareTo(a.second)
}
