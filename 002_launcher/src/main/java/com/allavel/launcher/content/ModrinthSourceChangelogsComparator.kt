package com.allavel.launcher.content

import com.allavel.launcher.core.modrinth.ProjectVersion

/**
 * Arguments are compared in reverse, so changelogs run newest-first and versions with null
 * datePublished come last.
 */
internal class ModrinthSourceChangelogsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = b as ProjectVersion
        val bv = a as ProjectVersion
        return compareValues(av.datePublished, bv.datePublished)
    }
}
