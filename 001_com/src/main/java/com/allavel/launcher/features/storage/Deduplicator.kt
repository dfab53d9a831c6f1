package com.allavel.launcher.features.storage

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.FileLinks
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Find and share duplicate jars/mods across every instance.
 *
 *  - files are grouped by byte size first; only same-size files are hashed;
 *  - a group is only linked when its members share a **SHA-256**;
 *  - files that already share an inode count as a single copy.
 */
object Deduplicator {
    /** Files smaller than this are not deduplicated. */
    const val MIN_SIZE = 16L * 1024

    /**
     * Everything eligible for the scan: the content folders of each instance
     * plus the version jars, as real files (symlinked folders skipped).
     */
    fun candidates(paths: LauncherPaths, instanceIds: Collection<String>): List<Path> = buildList {
        instanceIds.forEach { id ->
            val dir = paths.instanceDir(id)
            for (kind in ContentKind.entries) {
                val folder = dir.resolve(kind.folder)
                if (!Files.isDirectory(folder, NOFOLLOW_LINKS) || FileLinks.isLink(folder)) continue
                addAll(folder.files { name ->
                    kind.extensions.any { name.endsWith(".$it", ignoreCase = true) || name.endsWith(".$it.disabled", ignoreCase = true) }
                })
            }
        }
        if (Files.isDirectory(paths.versions)) {
            Files.list(paths.versions).use { it.toList() }
                .filter { Files.isDirectory(it, NOFOLLOW_LINKS) && !FileLinks.isLink(it) }
                .forEach { version ->
                    val jar = paths.versionJar(version.name)
                    if (Files.isRegularFile(jar, NOFOLLOW_LINKS)) add(jar)
                }
        }
    }

    private fun Path.files(accept: (String) -> Boolean): List<Path> =
        runCatching {
            Files.list(this).use { s ->
                s.filter { Files.isRegularFile(it, NOFOLLOW_LINKS) && accept(it.name) }.toList()
            }
        }.getOrDefault(emptyList())

    /**
     * Plans the deduplication: group by size, confirm by hash.
     */
    fun plan(
        files: List<Path>,
        hash: (Path) -> String = ::sha256,
        sameFile: (Path, Path) -> Boolean = ::isSameFile,
        onFile: () -> Unit = {},
    ): DedupPlan {
        val groups = mutableListOf<DedupGroup>()
        var saved = 0L

        files
            .mapNotNull { p -> runCatching { Files.size(p) }.getOrNull()?.let { p to it } }
            .filter { (_, size) -> size >= MIN_SIZE }
            .groupBy({ (_, size) -> size }, { (p, _) -> p })
            .forEach { (size, sameSize) ->
                if (sameSize.size < 2) {
                    onFile()
                    return@forEach
                }
                // Files already sharing an inode are already saving the space.
                val copies = mutableListOf<MutableList<Path>>()
                sameSize.forEach { p ->
                    val existing = copies.firstOrNull { sameFile(it.first(), p) }
                    if (existing != null) existing.add(p) else copies += mutableListOf(p)
                }
                // All same-size paths already share one inode, so there is nothing to save; this
                // still ticks onFile once.
                if (copies.size < 2) {
                    onFile()
                    return@forEach
                }
                copies
                    .groupBy({ runCatching { hash(it.first()) }.getOrNull().also { onFile() } }, { it })
                    .forEach { (sha, same) ->
                        if (sha == null || same.size < 2) return@forEach
                        // Keep the newest copy as the canonical source.
                        val keep = same.maxWith(compareBy<List<Path>> { runCatching { Files.getLastModifiedTime(it.first()).toMillis() }.getOrDefault(0L) }
                            .thenBy { -sameSize.indexOf(it.first()) })
                        val others = same.filterNot { it === keep }
                        groups += DedupGroup(
                            canonical = keep.first(),
                            duplicates = others.flatten(),
                            size = size,
                            sha256 = sha,
                        )
                        // Saving is counted per extra inode, not per path: three inodes of 1 MiB
                        // each save 2 MiB.
                        saved += size * others.size
                    }
            }
        // The groups that save the most bytes come first.
        return DedupPlan(groups.sortedByDescending { it.savedBytes }, saved)
    }

    /** Links every duplicate of the plan to its canonical copy. */
    fun execute(
        plan: DedupPlan,
        hash: (Path) -> String = ::sha256,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): DedupResult {
        var linked = 0
        var unsupported = 0
        var failed = 0
        var saved = 0L
        var done = 0
        val total = plan.files

        for (group in plan.groups) {
            // Re-verify the canonical copy against the plan before linking to it.
            val canonicalOk = runCatching {
                // If the canonical file changed since planning, every duplicate in this group is
                // counted as failed and none is linked.
                Files.size(group.canonical) == group.size && hash(group.canonical) == group.sha256
            }.getOrDefault(false)
            // Duplicates that already share an inode form a single copy.
            val copies = mutableListOf<MutableList<Path>>()
            for (dup in group.duplicates) {
                val existing = copies.firstOrNull { isSameFile(it.first(), dup) }
                if (existing != null) existing.add(dup) else copies += mutableListOf(dup)
            }
            for (copy in copies) {
                // The space is only freed once the whole copy collapsed onto the
                // canonical inode; a half-linked group frees nothing yet.
                var copyLinked = true
                for (dup in copy) {
                    done++
                    val safe = canonicalOk && runCatching {
                        // A duplicate that already shares the canonical inode, or whose size or
                        // hash no longer matches, is not relinked and counts as failed.
                        !isSameFile(dup, group.canonical) && Files.size(dup) == group.size && hash(dup) == group.sha256
                    }.getOrDefault(false)
                    val result = if (safe) FileLinks.hardLinkOver(group.canonical, dup) else FileLinks.HardLinkResult.FAILED
                    when (result) {
                        FileLinks.HardLinkResult.LINKED -> linked++
                        FileLinks.HardLinkResult.UNSUPPORTED -> unsupported++
                        FileLinks.HardLinkResult.FAILED -> failed++
                    }
                    if (result != FileLinks.HardLinkResult.LINKED) copyLinked = false
                    onProgress(done, total)
                }
                // The size is added once per inode, and only when every path of that inode was
                // linked.
                if (copyLinked) saved += group.size
            }
        }
        return DedupResult(linked, saved, unsupported, failed)
    }

    fun sha256(path: Path): String = Hashing.hashFile(path, "SHA-256")

    private fun isSameFile(a: Path, b: Path): Boolean =
        runCatching { Files.isSameFile(a, b) }.getOrDefault(false)
}
