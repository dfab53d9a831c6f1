package com.allavel.launcher.features.shortcuts

/**
 * In-order subsequence fuzzy scorer (the command-palette ranking engine).
 *
 * Every character of [query] must appear in [text] in order (case-insensitive);
 * otherwise there's no match. Score rewards how each matched char landed:
 *  - consecutive runs (contiguous substring),
 *  - word-boundary hits (acronyms — "mp" → "My Pack", "vts" → "Vanilla tweaks Shader"),
 *  - a match at the start of the string,
 * and lightly penalises gaps between matched characters. The whole-string
 * `startsWith` / `contains` tiers keep the behaviour suggestions feel obvious for
 * plain prefixes while still ranking acronyms.
 */
object FuzzyMatcher {

    /**
     * Returns null when some query character has no in-order match, and 0 for a blank query. For
     * example, "mp" against "My Pack" scores 9 for the 'm' at index 0, plus 7 for the 'p' after a
     * space, minus 2 for the gap, giving 14.
     */
    fun score(query: String, text: String): Int? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return 0
        val t = text.lowercase()
        var ti = 0
        var score = 0
        // Starting at -2 means the first match can never count as consecutive, since a found index
        // is never -1.
        var last = -2
        for (qc in q) {
            // Spaces only skip here; the startsWith and contains tiers below still compare the
            // full q, spaces included.
            if (qc == ' ') continue
            var found = -1
            while (ti < t.length) {
                if (t[ti] == qc) { found = ti; break }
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
            if (found == last + 1) score += 4
            else if (last >= 0) score -= minOf(3, found - last - 1)
            last = found
            // Matching is greedy on the leftmost occurrence with no backtracking, so a later,
            // better-scoring alignment is never tried.
            ti = found + 1
        }
        when {
            t.startsWith(q) -> score += 10
            t.contains(q) -> score += 5
        }
        // One point off per 10 characters of text (integer division), so the final score can be
        // negative.
        return score - t.length / 10
    }

    /** Keep the items whose text matches [query], best score first; ties keep their original order. */
    fun <T> rank(items: List<T>, query: String, text: (T) -> String): List<T> {
        // A blank query returns the list unchanged and unfiltered, with no scoring.
        if (query.isBlank()) return items
        return items.mapIndexedNotNull { i, it -> score(query, text(it))?.let { s -> Triple(it, s, i) } }
            .sortedWith(compareByDescending<Triple<T, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
    }
}
