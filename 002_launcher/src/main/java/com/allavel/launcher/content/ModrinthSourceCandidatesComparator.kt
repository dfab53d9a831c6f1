package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion

/**
 * Swapped arguments make this newest-first by datePublished, with null dates sorting last.
 * Elements must be ProjectVersion.
 */
internal class ModrinthSourceCandidatesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = b as ProjectVersion
        val bv = a as ProjectVersion
        return compareValues(av.datePublished, bv.datePublished)
    }
}
