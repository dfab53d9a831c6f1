package com.allavel.launcher.features.screenshots

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name

/**
 * Lists the screenshots a game takes (it writes them to `<instance>/screenshots/`).
 */
internal object Screenshots {

    /** The instance subfolder game screenshots are written to (relative to the instance folder). */
    const val FOLDER = "screenshots"

    /** Trash category used for screenshot deletions. */
    const val TRASH_CATEGORY = "screenshots"

    private val EXTENSIONS = setOf("png", "jpg", "jpeg")

    /** Screenshots in [gameDir]/screenshots/, newest first. Empty when the folder is absent. */
    fun list(gameDir: Path): List<Screenshot> {
        val dir = gameDir.resolve(FOLDER)
        // A symlinked or non-directory screenshots entry counts as absent and yields an empty
        // list.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // The directory stream holds an open handle, so it is closed here before the files are
        // stat'ed.
        return Files.list(dir).use { stream ->
            stream
                .filter {
                    // Symlinks are skipped; the extension is lowercased with Locale.ROOT, so
                    // "A.PNG" matches and dotless names don't.
                    Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) &&
                        it.name.substringAfterLast('.', "").lowercase(Locale.ROOT) in EXTENSIONS
                }
                .toList()
        }
            .map { Screenshot(path = it, takenAtMillis = Files.getLastModifiedTime(it).toMillis(), sizeBytes = Files.size(it)) }
            .sortedByDescending { it.takenAtMillis }
    }

}
