/*
 * Orders paths oldest first by last-modified time in milliseconds.
 */
package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path

/** Oldest first, by last-modified time. */
internal class LastModifiedAscending : Comparator<Path> {
    /**
     * Both times are read from disk on every call, and an unreadable path makes
     * getLastModifiedTime throw an IOException.
     */
    override fun compare(a: Path, b: Path): Int =
        compareValues(
            Files.getLastModifiedTime(a).toMillis(),
            Files.getLastModifiedTime(b).toMillis(),
        )
}
