/*
 * Tie-breaker over a previous comparator: when that returns zero, the source whose cursor is
 * smaller compares as greater.
 */
package com.allavel.launcher.features.servers

internal class ServerFeedMergeThenByDescending1(
    private val previous: Comparator<ServerSource>,
    private val cursor: MutableMap<ServerSource, Int>,
) : Comparator<ServerSource> {

    override fun compare(a: ServerSource, b: ServerSource): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(cursor.getValue(b), cursor.getValue(a))
    }
}
