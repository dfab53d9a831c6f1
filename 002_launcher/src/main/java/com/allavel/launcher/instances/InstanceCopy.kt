package com.allavel.launcher.instances

import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * Copies an instance game directory with a JVM file walk.
 *
 * Pure and synchronous as a planner, suspending as the copier: [plan] reads the
 * source's shape, [copy] writes one.
 *
 * Symlinks are never copied as content. The link itself is recorded and handed
 * to a [FileTrees.LinkCopy], together with its resolved target.
 */
object InstanceCopy {

    /**
     * What a copy has to write.
     *
     * @property files Regular files, relative to the instance root.
     * @property dirs Directories, relative to the instance root, so empty
     * folders are re-created too.
     * @property totalBytes Everything in [files], for the progress bar.
     * @property links Symbolic links, relative to the instance root, re-created
     * rather than followed.
     */
    data class Plan(
        val files: List<Path>,
        val dirs: List<Path>,
        val totalBytes: Long,
        val links: List<Path> = emptyList(),
    )

    /**
     * Walks [from] without touching it.
     *
     * [excludeTopLevel] names are matched, case-insensitively, against the
     * *first* path element only. A name that appears anywhere deeper is copied.
     */
    fun plan(from: Path, excludeTopLevel: Set<String> = emptySet()): Plan {
        val files = mutableListOf<Path>()
        val dirs = mutableListOf<Path>()
        val links = mutableListOf<Path>()
        var bytes = 0L
        /**
         * A missing root, a plain file or a root that is itself a link gives an empty plan rather
         * than an error.
         */
        if (!Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) return Plan(files, dirs, 0)
        val excluded = excludeTopLevel.map { it.lowercase() }.toSet()

        Files.walkFileTree(from, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (dir == from) return FileVisitResult.CONTINUE
                val rel = from.relativize(dir)
                // Only a direct child of the root can match, since `excluded` holds lowercased
                // names.
                if (rel.nameCount == 1 && rel.toString().lowercase() in excluded) {
                    return FileVisitResult.SKIP_SUBTREE
                }
                // A linked directory is a link, not a directory: it is recorded
                // and not descended into.
                if (attrs.isSymbolicLink || FileLinks.isLink(dir)) {
                    links.add(rel)
                    return FileVisitResult.SKIP_SUBTREE
                }
                dirs.add(rel)
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val rel = from.relativize(file)
                if (rel.nameCount == 1 && rel.toString().lowercase() in excluded) {
                    return FileVisitResult.CONTINUE
                }
                // A link to a file is still a link; its content is not copied.
                if (attrs.isSymbolicLink) {
                    links.add(rel)
                    return FileVisitResult.CONTINUE
                }
                // Entries that are neither links nor regular files are dropped and not counted.
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                files.add(rel)
                bytes += attrs.size()
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                // An unreadable entry fails the whole plan.
                throw exc
            }
        })
        return Plan(files, dirs, bytes, links)
    }

    /**
     * Writes [plan] out under [to], a file at a time. [onProgress] is reported
     * in bytes, against the whole.
     *
     * Every path written is checked to be inside [to] before it is written.
     */
    internal suspend fun copy(
        from: Path,
        to: Path,
        plan: Plan,
        onProgress: (copied: Long, total: Long) -> Unit = { _, _ -> },
        links: FileTrees.LinkCopy = FileTrees.LinkCopy.SKIP,
    ) {
        // Normalizing here lets `inside` compare normalized paths against one absolute root.
        val isolated = to.toAbsolutePath().normalize()
        // The walk lists parents before children, so this re-creates empty folders before any file
        // is written.
        for (dir in plan.dirs) Files.createDirectories(isolated.inside(dir))

        var copied = 0L
        onProgress(0, plan.totalBytes)
        for (rel in plan.files) {
            // Cancellation is checked between files.
            currentCoroutineContext().ensureActive()
            val target = isolated.inside(rel)
            Files.createDirectories(target.parent)
            // Without REPLACE_EXISTING, a file already at the target makes this throw and stops
            // the copy partway.
            Files.copy(
                from.resolve(rel.toString()),
                target,
                StandardCopyOption.COPY_ATTRIBUTES,
                LinkOption.NOFOLLOW_LINKS,
            )
            // The written size can differ from the planned size if the source changed since
            // [plan].
            copied += Files.size(target)
            // Clamped so the bar never passes the whole; with a planned total of 100 and 120 bytes
            // written, 100 is reported.
            onProgress(copied.coerceAtMost(plan.totalBytes), plan.totalBytes)
        }

        // Links go last, after the files, and as links.
        for (rel in plan.links) {
            currentCoroutineContext().ensureActive()
            val target = isolated.inside(rel)
            Files.createDirectories(target.parent)
            // The resolved target is null when the link dangles or cannot be resolved; [links]
            // gets it either way.
            links.copy(from.resolve(rel.toString()), runCatching { from.resolve(rel.toString()).toRealPath() }.getOrNull(), target)
        }
    }

    /** A path for [rel] under this root, refusing anything that escapes it. */
    private fun Path.inside(rel: Path): Path {
        val resolved = resolve(rel.toString()).normalize()
        // With root /a/b, "../c" normalizes to /a/c and is refused; an empty or "." path, which is
        // the root itself, is refused too.
        require(resolved.startsWith(this) && resolved != this) {
            "Refusing to copy outside the new instance: $rel"
        }
        return resolved
    }
}
