package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion

/**
 * Reads both arguments in swapped order, so sorting puts the newest datePublished first and null
 * dates last. A non-ProjectVersion argument throws ClassCastException.
 */
internal class ModrinthSourcePickPreferredComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = b as ProjectVersion
        val bv = a as ProjectVersion
        return compareValues(av.datePublished, bv.datePublished)
    }
}
