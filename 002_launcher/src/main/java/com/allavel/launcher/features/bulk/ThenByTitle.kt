/*
 * Wraps another comparator and orders projects by lowercased title only when that comparator
 * reports a tie.
 */
package com.allavel.launcher.features.bulk

/** Case-insensitive alphabetical tie-break after [previous]. */
class ThenByTitle(private val previous: Comparator<BulkProject>) : Comparator<BulkProject> {
    override fun compare(a: BulkProject, b: BulkProject): Int {
        val c = previous.compare(a, b)
        // Lowercasing makes "alpha" sort before "Beta".
        return if (c != 0) c else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}
