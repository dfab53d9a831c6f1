package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.content.VersionPredicates

/** Parses each tag as a [VersionPredicates.Version] and compares by it. */
private class VersionComparator<T>(
    private val comparator: Comparator<VersionPredicates.Version>,
) : Comparator<String> {
    /**
     * Both tags are parsed again on every comparison, so sorting reparses each tag many times.
     */
    override fun compare(a: String, b: String): Int =
        comparator.compare(VersionPredicates.parse(a), VersionPredicates.parse(b))
}
