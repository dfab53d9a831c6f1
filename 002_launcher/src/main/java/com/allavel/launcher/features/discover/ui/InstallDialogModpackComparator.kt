package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.ProjectVersion

/** Orders project versions newest first by publish date. */
class NewestVersionFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Arguments are swapped so a later datePublished sorts first; non-ProjectVersion items
        // fail the cast.
        return compareValues((b as ProjectVersion).datePublished, (a as ProjectVersion).datePublished)
    }
}
