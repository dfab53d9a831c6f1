/*
 * Orders paths newest first by last-modified time.
 */
package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path

/** Newest first, by last-modified time. */
internal class LastModifiedDescending : Comparator<Path> {
    /**
     * The arguments are swapped, so with a at 100 and b at 200, compareValues(200, 100) is
     * positive and b sorts first.
     */
    override fun compare(a: Path, b: Path): Int =
        compareValues(
            Files.getLastModifiedTime(b).toMillis(),
            Files.getLastModifiedTime(a).toMillis(),
        )
}
