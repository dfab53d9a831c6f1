/*
 * Tie-breaker over a previous comparator: when that returns zero, the source at an earlier index
 * in sources compares as greater.
 */
package com.allavel.launcher.features.servers

internal class ServerFeedMergeThenByDescending2(
    private val previous: Comparator<ServerSource>,
    private val sources: List<ServerSource>,
) : Comparator<ServerSource> {

    override fun compare(a: ServerSource, b: ServerSource): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(sources.indexOf(b), sources.indexOf(a))
    }
}
