/*
 * Sorts paths by their final name element only, case-sensitively, ignoring parent directories.
 */
package com.allavel.launcher.features.modtools.check

import java.nio.file.Path

import kotlin.io.path.name

/** Orders files by name. */
internal class ModNameComparator : Comparator<Path> {
    /**
     * Uppercase sorts before lowercase, so "Z.jar" comes before "a.jar".
     */
    override fun compare(a: Path, b: Path): Int =
        a.name.compareTo(b.name)
}
