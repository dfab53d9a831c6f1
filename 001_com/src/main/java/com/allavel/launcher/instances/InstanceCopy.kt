package com.allavel.launcher.instances

import com.allavel.launcher.core.storage.FileTrees
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.pathString
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Copies an instance directory in two steps: [plan] lists what to copy without touching
 * anything, and [copy] carries that plan out. Neither deletes anything.
 *
 * A symbolic link is recreated as a link rather than followed.
 */
object InstanceCopy {

    data class Plan(
        /** Regular files to copy, relative to the source. */
        val files: List<Path>,
        /** Directories to create, relative to the source. */
        val dirs: List<Path>,
        /** Total bytes to copy, for progress. */
        val totalBytes: Long,
        /** Symbolic links to recreate rather than follow, relative to the source. */
        val links: List<Path> = emptyList(),
    )

    /**
     * Walks [from] without copying anything, recording exactly what [copy] will do.
     *
     * [excludeTopLevel] names top-level entries to leave out, compared case-insensitively.
     */
    fun plan(from: Path, excludeTopLevel: Set<String> = emptySet()): Plan {
        val dirs = ArrayList<Path>()
        val files = ArrayList<Path>()
        val links = ArrayList<Path>()
        var totalBytes = 0L
        /**
         * A non-directory source, or a link to one, gives an empty plan, so copy then does
         * nothing.
         */
        if (!Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) return Plan(files, dirs, 0L)

        /**
         * Lowercased once so each top-level name is checked by set lookup; excluding "Saves" also
         * drops "saves".
         */
        val skipped = excludeTopLevel.mapTo(HashSet()) { it.lowercase() }

        val visitor = object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val relative = from.relativize(dir)
                // Leave excluded top-level directories out entirely.
                if (dir != from && relative.nameCount == 1 &&
                    relative.getName(0).pathString.lowercase() in skipped
                ) return FileVisitResult.SKIP_SUBTREE
                // The root itself is never recorded, because inside refuses a path equal to the
                // destination root.
                if (dir != from) dirs += relative
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val relative = from.relativize(file)
                when {
                    attrs.isSymbolicLink -> links += relative // recreate, never copy target's bytes
                    attrs.isRegularFile -> {
                        files += relative
                        totalBytes += attrs.size()
                    }
                    // Sockets, devices, FIFOs: nothing sensible to copy.
                }
                return FileVisitResult.CONTINUE
            }

            // Unreadable entries are left out of the plan instead of aborting the whole walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                FileVisitResult.CONTINUE

            // Keep copying what is reachable when a directory cannot be fully read.
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult =
                FileVisitResult.CONTINUE
        }
        Files.walkFileTree(from, visitor)
        return Plan(files = files, dirs = dirs, totalBytes = totalBytes, links = links)
    }

    /**
     * Realises [plan] under [to].
     *
     * Reports `(doneBytes, totalBytes)` after each file and throws `CancellationException`
     * when the coroutine is cancelled. Links are handed to [links] together with their
     * resolved target, or null when it cannot be resolved.
     */
    suspend fun copy(
        from: Path,
        to: Path,
        plan: Plan,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        links: FileTrees.LinkCopy = FileTrees.LinkCopy.SKIP,
    ) {
        val root = to.toAbsolutePath().normalize()
        // Directories are created first so empty ones still appear in the copy.
        for (dir in plan.dirs) {
            Files.createDirectories(inside(root, dir))
        }
        var done = 0L
        onProgress(0L, plan.totalBytes)
        for (rel in plan.files) {
            // Cancellation is checked between files, never partway through one.
            currentCoroutineContext().ensureActive()
            val target = inside(root, rel)
            Files.createDirectories(target.parent)
            // Resolving by string lets the relative path come from another file system provider
            // without a mismatch.
            val source = from.resolve(rel.pathString)
            // Without REPLACE_EXISTING this throws if the target already exists, so the
            // destination must not already hold these files.
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
            done += Files.size(target)
            // Counts bytes actually written, which can exceed the planned total if a file grew;
            // 120 written against 100 planned reports 100.
            onProgress(done.coerceAtMost(plan.totalBytes), plan.totalBytes)
        }
        for (rel in plan.links) {
            currentCoroutineContext().ensureActive()
            val source = from.resolve(rel.pathString)
            val target = inside(root, rel)
            Files.createDirectories(target.parent)
            // A link whose target cannot be resolved is passed on with a null target.
            val resolved = runCatching { source.toRealPath() }.getOrNull()
            links.copy(source, resolved, target)
        }
    }

    /**
     * Resolves [rel] under [root] and refuses anything that escapes it or is [root] itself.
     */
    private fun inside(root: Path, rel: Path): Path {
        val target = root.resolve(rel.pathString).normalize()
        // A relative path like "../x" normalises to outside root and is refused.
        require(target.startsWith(root) && target != root) {
            "Refusing to copy outside the new instance: $rel"
        }
        return target
    }
}
