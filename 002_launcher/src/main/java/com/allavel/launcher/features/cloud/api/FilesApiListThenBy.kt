package com.allavel.launcher.features.cloud.api

import kotlin.comparisons.compareValues

/** Falls back to alphabetical order (case-insensitive) when the given comparator ties. */
private class FilesApiListThenBy(private val thenBy: Comparator<RemoteFile>) : Comparator<RemoteFile> {
    override fun compare(a: RemoteFile, b: RemoteFile): Int {
        val p = thenBy.compare(a, b)
        // Names differing only in case return 0 here, so they count as equal.
        return if (p != 0) p else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
