package com.allavel.launcher.features.servers.join

/** Comparator keyed by version string ranks (lower rank = earlier, unranked last). */
class VersionRankComparator(
    private val rank: Map<String, Int>,
) : Comparator<String> {
    /**
     * Every unranked string keys Int.MAX_VALUE, so they all compare equal and fall after any rank.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(rank[a] ?: Int.MAX_VALUE, rank[b] ?: Int.MAX_VALUE)
}
