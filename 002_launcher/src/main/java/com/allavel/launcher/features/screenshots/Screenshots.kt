package com.allavel.launcher.features.screenshots

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.name

/** The instance's `screenshots/` folder. */
object Screenshots {

    /** Root-relative path of the folder. */
    const val FOLDER = "screenshots"

    /** Trash category the screenshot *Delete* action files into. */
    const val TRASH_CATEGORY = FOLDER

    private val EXTENSIONS = setOf("png", "jpg", "jpeg")

    /** Image files in the folder, newest first; empty when the folder is missing. */
    fun list(gameDir: Path): List<Screenshot> {
        val dir = gameDir.resolve(FOLDER)
        // With NOFOLLOW_LINKS, a symlinked screenshots folder counts as missing and gives an empty
        // list.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // Files.list keeps the directory open until closed. `use` closes it, so the paths are
        // collected with toList before the stream ends.
        return Files.list(dir).use { stream ->
            stream
                .filter {
                    // The extension check ignores case, so "shot.PNG" is listed. A name with no
                    // dot yields "" and is skipped.
                    Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) &&
                        it.name.substringAfterLast('.', "").lowercase() in EXTENSIONS
                }
                .toList()
        }.map { Screenshot(it, Files.getLastModifiedTime(it).toMillis(), Files.size(it)) }
            .sortedByDescending { it.modified }
    }
}
