/*
 * Supplies a Path comparator that looks only at each path's final name element and ignores parent
 * folders.
 */
package com.allavel.launcher.features.dropinstall

import java.nio.file.Path
import kotlin.comparisons.compareValues
import kotlin.io.path.name

/** Orders paths by file name, case-insensitively. */
class FolderOrJarsComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int {
        // Names differing only in case, such as "A.jar" and "a.jar", compare as equal and return
        // 0.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
