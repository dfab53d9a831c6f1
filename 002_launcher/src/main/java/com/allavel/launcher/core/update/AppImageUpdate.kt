package com.allavel.launcher.core.update

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Helpers for replacing an AppImage file in place. [canReplace] requires a regular (non-symlink)
 * `.AppImage` file that is writable and sits in a writable directory; any error counts as "no".
 */
object AppImageUpdate {
    fun canReplace(file: Path): Boolean = runCatching {
        // NOFOLLOW_LINKS rejects symlinks, so a link is never overwritten by a plain file.
        Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
            file.fileName.toString().endsWith(".AppImage", ignoreCase = true) &&
            Files.isWritable(file) &&
            file.toAbsolutePath().parent.let { parent ->
                parent != null && Files.isDirectory(parent) && Files.isWritable(parent)
            }
    }.getOrDefault(false)

    /**
     * Hidden sibling in the same directory, e.g. App.AppImage and 1.2 give
     * .App.AppImage.update-1.2.
     */
    fun tempFile(target: Path, version: String): Path = target.resolveSibling(".${target.fileName}.update-$version")
}
