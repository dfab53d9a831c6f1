package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Expands the picked files and folders into a flat upload list.
 * Folder structure is preserved relative to the folder itself — the folder
 * name is its root. Symlinks are skipped.
 *
 * Caps: 500 files / 64 MB per file; exceeding them fails the whole batch.
 */
object UploadPlanner {
    /**
     * Checked after each add, so exactly 500 files pass and the 501st fails the batch.
     */
    const val MAX_FILES = 500

    class TooManyFiles : UserFacingException(
        UiText.of(CloudFilesStrings.tooManyFiles, MAX_FILES),
    )

    /**
     * The 64 shown to the user is hardcoded; keep it in step with the byte limit in planAdd.
     */
    class FileTooLarge(name: String) : UserFacingException(
        UiText.of(CloudFilesStrings.fileTooLarge, name, 64L),
    )

    class BadName(name: String) : UserFacingException(
        UiText.of(CloudFilesStrings.badName, name.take(80)),
    )

    fun plan(
        targetDir: String,
        paths: List<Path>,
    ): List<UploadItem> {
        /**
         * The target is validated before any local file is read or sized.
         */
        RemotePaths.require(targetDir)
        val out = mutableListOf<UploadItem>()

        fun planAdd(
            local: Path,
            rel: List<String>,
        ) {
            // Every path segment is checked, so one bad folder name fails the whole batch.
            for (name in rel) if (!RemotePaths.isSafeName(name)) throw BadName(name)
            val size = Files.size(local)
            // 64 MB per file
            if (size > 67_108_864L) throw FileTooLarge(local.name)
            // An empty targetDir means the root, so no leading slash is added. For example, "a"
            // with ["w", "x.dat"] becomes "a/w/x.dat".
            out += UploadItem(local, (if (targetDir.isEmpty()) "" else "$targetDir/") + rel.joinToString("/"), size)
            if (out.size > MAX_FILES) throw TooManyFiles()
        }

        for (p in paths) {
            if (Files.isSymbolicLink(p)) continue
            when {
                Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) -> planAdd(p, listOf(p.name))
                Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) ->
                    Files.walk(p).use { stream ->
                        stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(it) }
                            .sorted()
                            .forEach { f ->
                                val relPath = p.parent?.relativize(f) ?: f.fileName
                                planAdd(f, relPath.map { it.toString() })
                            }
                    }
                // Anything else (sockets, etc.) is ignored.
            }
        }
        return out
    }
}
