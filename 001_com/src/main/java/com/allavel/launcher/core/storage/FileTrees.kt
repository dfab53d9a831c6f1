package com.allavel.launcher.core.storage

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Recursive file-tree helpers. Symlinks are never traversed, except by
 * [listFiles] when explicitly asked to follow them.
 */
internal object FileTrees {

    /**
     * Deletes [path] and everything beneath it without following links. With
     * [bestEffort], listing and deletion errors are ignored.
     */
    fun deleteRecursively(path: Path, bestEffort: Boolean = false) {
        // NOFOLLOW_LINKS makes a dangling link count as existing, so it is still removed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        fun delete(p: Path) {
            if (bestEffort) {
                runCatching { Files.deleteIfExists(p) }
            } else {
                Files.deleteIfExists(p)
            }
        }
        fun visit(p: Path) {
            // A link is deleted as an entry and never descended into, so nothing outside [path] is
            // removed.
            if (!FileLinks.isLink(p) && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                val children = if (bestEffort) {
                    runCatching { Files.list(p).use { it.toList() } }.getOrElse { emptyList() }
                } else {
                    Files.list(p).use { it.toList() }
                }
                children.forEach { visit(it) }
            }
            // Children go first because a non-empty directory cannot be deleted. In best-effort
            // mode, a child that survives leaves its parent behind too.
            delete(p)
        }
        visit(path)
    }

    /**
     * Decides how [copyRecursively] materialises a symlink it encounters.
     *
     *  - [SKIP] — drop links entirely.
     *  - [CONTENT] — copy the content the link resolves to.
     *  - [relinkInside] — re-create the link in the destination when it points
     *    to a directory inside [root].
     *
     * @param realTarget the link's resolved target (`toRealPath`), or null when it
     * cannot be resolved.
     */
    fun interface LinkCopy {
        fun copy(source: Path, realTarget: Path?, target: Path)

        companion object {
            /** Drops links. */
            val SKIP = LinkCopy { _, _, _ -> }

            /** Copies the resolved content; links nested inside it are dropped. */
            val CONTENT = LinkCopy { _, realTarget, target ->
                when {
                    realTarget != null && Files.isDirectory(realTarget) ->
                        copyRecursively(realTarget, target)
                    realTarget != null && Files.isRegularFile(realTarget) ->
                        Files.copy(realTarget, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }

            /** Re-creates a link to a directory inside [root] in the destination.
             * Any other link is dropped. */
            fun relinkInside(root: Path): LinkCopy = LinkCopy { _, realTarget, target ->
                val base = runCatching { root.toRealPath() }.getOrNull()
                // Both sides are canonical. startsWith compares whole name elements, so "/a/bc" is
                // not inside "/a/b".
                if (realTarget != null && base != null && realTarget.startsWith(base) &&
                    Files.isDirectory(realTarget)) {
                    FileLinks.createDirectoryLink(target, realTarget)
                }
            }
        }
    }

    /**
     * Copies [from] into [to] without following links. A top-level link is
     * resolved; nested symlinks are delegated to [links].
     */
    fun copyRecursively(from: Path, to: Path, links: LinkCopy = LinkCopy.SKIP) {
        Files.createDirectories(to)
        // [to] is created even when [from] is missing, so callers always get the destination
        // directory.
        if (!Files.exists(from)) return
        // Resolved once so a top-level link copies the content it targets.
        val root = if (FileLinks.isLink(from)) from.toRealPath() else from
        // A source that is not a directory leaves [to] empty.
        if (!Files.isDirectory(root)) return
        fun visit(dir: Path, target: Path) {
            Files.list(dir).use { stream -> stream.toList() }.forEach { source ->
                val dest = target.resolve(source.fileName.toString())
                when {
                    FileLinks.isLink(source) ->
                        links.copy(source, runCatching { source.toRealPath() }.getOrNull(), dest)
                    Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) -> {
                        Files.createDirectories(dest)
                        visit(source, dest)
                    }
                    Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) ->
                        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
        visit(root, to)
    }

    /**
     * Lists regular files under [root] as relative '/'-separated paths, sorted by
     * name within each directory.
     *
     * Symlinks are skipped by default. With [followLinks], links to directories
     * are descended into; each real directory is visited once by canonical path,
     * which terminates symlink cycles.
     */
    fun listFiles(root: Path, followLinks: Boolean = false): List<String> {
        if (!Files.isDirectory(root)) return emptyList()
        val out = ArrayList<String>()
        val seen = HashSet<Path>()
        fun visit(dir: Path, prefix: String) {
            val real = runCatching { dir.toRealPath() }.getOrNull() ?: return
            // A directory reached twice, through a cycle or a second link, is listed only under
            // the first path met in sorted order.
            if (!seen.add(real)) return
            Files.list(dir).use { stream -> stream.toList() }
                .sortedBy { it.fileName.toString() }.forEach { p ->
                    val rel = prefix + p.fileName
                    when {
                        FileLinks.isLink(p) ->
                            if (followLinks && Files.isDirectory(p)) visit(p, "$rel/")
                        Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) -> visit(p, "$rel/")
                        Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) -> out.add(rel)
                    }
                }
        }
        visit(root, "")
        return out
    }

    /** Total size in bytes of the regular files under [root], without following
     * links. Stops after [maxEntries] entries so an enormous tree stays cheap; an
     * error while walking ends the walk with the total gathered so far. */
    fun size(root: Path, maxEntries: Int = 200_000): Long {
        if (!Files.isDirectory(root)) return 0L
        var total = 0L
        var count = 0
        fun visit(dir: Path) {
            // Every entry counts toward [maxEntries], including links and directories. Once the
            // limit is passed, the `return` leaves this visit, and each enclosing visit stops at
            // its next entry.
            Files.list(dir).use { s -> s.toList() }.forEach { p ->
                count++
                if (count > maxEntries) return
                // Links are not followed.
                if (FileLinks.isLink(p)) return@forEach
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) visit(p)
                else if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                    // A file that vanishes or cannot be read adds 0.
                    total += runCatching { Files.size(p) }.getOrDefault(0L)
                }
            }
        }
        // A listing error ends the walk, but the total gathered so far is kept.
        runCatching { visit(root) }
        return total
    }

    /** Moves [from] to [to], creating [to]'s parent directories. Falls back to a
     * copy + delete when an atomic move is not supported or the move reports a
     * non-empty directory. */
    fun move(from: Path, to: Path) {
        Files.createDirectories(to.parent)
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Moving between file stores cannot be atomic.
            moveAcrossVolumes(from, to)
        } catch (_: DirectoryNotEmptyException) {
            moveAcrossVolumes(from, to)
        }
    }

    private fun moveAcrossVolumes(from: Path, to: Path) {
        // The copy uses the default SKIP strategy, so links inside the tree are not carried over.
        if (Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(from)) {
            copyRecursively(from, to)
            // The source is removed only after the copy finishes, so a failed copy leaves it
            // intact.
            deleteRecursively(from)
        } else {
            // Moves a link itself, not its target, and replaces an existing [to].
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}

/** The file's size in bytes, or 0 when it is missing or cannot be read. */
fun Path.sizeOrZero(): Long = runCatching { Files.size(this) }.getOrDefault(0L)

/** [path]'s size in bytes, or 0 when it is missing or cannot be read. */
@JvmName("sizeOrZeroOf")
fun sizeOrZero(path: Path): Long = path.sizeOrZero()
