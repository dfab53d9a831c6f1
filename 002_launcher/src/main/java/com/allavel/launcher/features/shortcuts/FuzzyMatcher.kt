package com.allavel.launcher.features.shortcuts

/**
 * Subsequence fuzzy matching: every query character must appear in order (case-insensitive);
 * scoring rewards word-start hits, consecutive runs, and prefix/substring matches, and slightly
 * penalizes longer texts.
 */
object FuzzyMatcher {
    fun score(
        query: String,
        text: String,
    ): Int? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return 0
        val t = text.lowercase()

        var score = 0
        // Starts at -2 so a first hit at index 0 never counts as consecutive.
        var prevMatch = -2
        // Shared across query characters, so each hit must come after the previous one.
        var ti = 0
        for (qc in q) {
            if (qc == ' ') continue // spaces in queries never need to match
            var found = -1
            while (ti < t.length) {
                if (t[ti] == qc) {
                    found = ti
                    ti++
                    break
                }
                ti++
            }
            if (found < 0) return null

            score += 1
            if (found == 0) {
                score += 8
            } else {
                val prev = t[found - 1]
                if (!prev.isLetterOrDigit()) score += 6
            }
            if (found == prevMatch + 1) {
                score += 4
            } else if (prevMatch >= 0) {
                // The gap penalty is capped at 3, however far apart the hits are.
                score -= minOf(3, found - prevMatch - 1)
            }
            prevMatch = found
        }
        // Uses the trimmed query with its spaces, unlike the loop above.
        if (t.startsWith(q)) score += 10 else if (t.contains(q)) score += 5
        // A 25-character text loses 2 points.
        score -= t.length / 10
        return score
    }

    /** Rank [items] by match score against [query], best first; stable for equal scores. */
    fun <T> rank(
        items: List<T>,
        query: String,
        text: (T) -> String,
    ): List<T> {
        if (query.isBlank()) return items
        return items
            .mapIndexedNotNull { index, item ->
                score(query, text(item))?.let { Triple(item, it, index) }
            }.sortedWith(compareByDescending<Triple<T, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
    }
}
