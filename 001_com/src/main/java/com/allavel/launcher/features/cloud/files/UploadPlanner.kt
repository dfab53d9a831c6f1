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
 * Builds the destination-relative [UploadItem] list from a set of local paths,
 * recursing into folders and **preserving their structure**.
 *
 * It enforces the caps (≤500 files, ≤64 MB each) and that every path segment
 * is a [RemotePaths.isSafeName].
 */
object UploadPlanner {

    /** Hard cap on files in one transfer. */
    const val MAX_FILES = 500

    /**
     * Expand [paths] (files and/or directories) into uploads under [targetDir].
     *
     * @throws BadName if a path segment is unsafe.
     * @throws FileTooLarge if a file exceeds 64 MB.
     * @throws TooManyFiles if the total exceeds [MAX_FILES].
     */
    fun plan(targetDir: String, paths: List<Path>): List<UploadItem> {
        RemotePaths.require(targetDir)
        val out = mutableListOf<UploadItem>()
        for (root in paths) {
            when {
                // A link given directly is skipped silently, not reported.
                Files.isSymbolicLink(root) -> continue // never follow a link out of the tree
                Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS) ->
                    add(out, targetDir, root, listOf(root.name))

                Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) -> Files.walk(root).use { stream ->
                    stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(it) }
                        .sorted() // deterministic order
                        .forEach { file ->
                            val rel = root.parent?.relativize(file) ?: file.fileName
                            // Relativising against the parent keeps the folder's own name. For
                            // example, /u/world/region/r.mca becomes world/region/r.mca.
                            add(out, targetDir, file, rel.map { it.toString() })
                        }
                }
            }
        }
        return out
    }

    class TooManyFiles : UserFacingException(UiText.of(CloudFilesStrings.tooManyFiles, MAX_FILES))

    class FileTooLarge(name: String) : UserFacingException(UiText.of(CloudFilesStrings.fileTooLarge, name, 64L))

    class BadName(name: String) : UserFacingException(UiText.of(CloudFilesStrings.badName, name.take(80)))

    private fun add(out: MutableList<UploadItem>, targetDir: String, local: Path, rel: List<String>) {
        /**
         * Every segment is checked, including the top folder name.
         */
        rel.forEach { if (!RemotePaths.isSafeName(it)) throw BadName(it) }
        val size = Files.size(local)
        /**
         * 67,108,864 bytes; a file of exactly 64 MB is accepted.
         */
        if (size > 64L * 1024 * 1024) throw FileTooLarge(local.name)
        val remotePath = buildString {
            // An empty targetDir places files at the remote root without a leading slash.
            if (targetDir.isNotEmpty()) append(targetDir).append('/')
            append(rel.joinToString("/"))
        }
        out += UploadItem(local = local, remote = remotePath, size = size)
        /**
         * The check runs after adding, so exactly 500 files pass and the 501st throws. The whole
         * plan is then discarded.
         */
        if (out.size > MAX_FILES) throw TooManyFiles()
    }
}
