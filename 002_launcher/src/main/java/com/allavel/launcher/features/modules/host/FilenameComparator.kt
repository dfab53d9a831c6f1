package com.allavel.launcher.features.modules.host

/** Orders mod files by their filename, using the given comparator for the names. */
class FilenameComparator<T>(
    private val comparator: Comparator<in String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both values are cast to ModFile, so any other element type fails with
        // ClassCastException.
        return comparator.compare((a as ModFile).filename, (b as ModFile).filename)
    }
}
