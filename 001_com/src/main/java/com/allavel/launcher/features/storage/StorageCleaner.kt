package com.allavel.launcher.features.storage

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.update.InstallerKind
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Duration
import java.util.Comparator
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Plans and executes the cleanup actions. Every delete is guarded by a
 * two-layer check:
 *   1. the RESOLVED target must be inside the data dir;
 *   2. it must lie under one of the corridors the chosen action allows AND
 *      must not BE the corridor itself (we remove contents, never the root).
 *
 * When an item's [RemovableItem.only] list is set, exactly those files are
 * removed instead of the item's path.
 */
class StorageCleaner(
    private val layout: StorageLayout,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val paths = layout.paths

    /** Entries currently in the trash directory. */
    fun planTrash(): List<RemovableItem> =
        children(paths.trash).sorted().map { item(it, "trash/${it.fileName}") }

    /** Existing cache locations (image cache + download dirs + the rest) that hold anything. */
    fun planCaches(): List<RemovableItem> =
        (listOf(layout.cacheImages) + layout.cacheDownloads + layout.cacheOther())
            .filter { it.exists(LinkOption.NOFOLLOW_LINKS) }
            .map { item(it, paths.root.relativize(it).joinToString("/")) }
            .filter { it.files > 0 || it.path.isRegularFile() }

    /**
     * Prior update installers under the updates directory, including partial
     * downloads. Each is labelled with its real file name.
     */
    fun planUpdateInstallers(): List<RemovableItem> =
        children(layout.updates)
            .filter { p ->
                val n = p.fileName.toString().lowercase()
                // Symlinks are never treated as installers; ".part" matches partial downloads of
                // each kind.
                p.isRegularFile(LinkOption.NOFOLLOW_LINKS) &&
                    InstallerKind.entries.any { n.endsWith(".${it.id}") || n.endsWith(".${it.id}.part") }
            }
            .sorted()
            .map { item(it, it.fileName.toString()) }

    /**
     * Retention: per instance, per world, always keep the newest backup and
     * drop only the others that are OLDER than [days].
     */
    fun planBackups(days: Int): List<RemovableItem> {
        // For example, days = 30 puts the cutoff 2,592,000,000 ms before now; backups modified at
        // or after it stay.
        val cutoff = clock() - Duration.ofDays(days.toLong()).toMillis()
        val out = mutableListOf<RemovableItem>()
        children(paths.backups).filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }.forEach { instance ->
            children(instance).filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }.forEach { world ->
                children(world)
                    .filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".zip") }
                    .map { it to it.getLastModifiedTime().toMillis() }
                    .sortedByDescending { it.second }
                    .drop(1)
                    .filter { (_, mtime) -> mtime < cutoff }
                    .forEach { (zip, _) ->
                        out += item(zip, paths.backups.relativize(zip).joinToString("/"))
                    }
            }
        }
        // Sorting by path gives a stable order across instances and worlds.
        return out.sortedBy { it.path }
    }

    /** The corridors [action] may touch. Anything outside or at a root is refused. */
    fun allowedRoots(action: CleanupAction): List<Path> = when (action) {
        CleanupAction.EMPTY_TRASH -> listOf(paths.trash)
        CleanupAction.CLEAR_CACHES -> listOf(paths.cache)
        CleanupAction.REMOVE_UNUSED ->
            listOf(paths.versions, paths.libraries, paths.assets, paths.runtimes)
        CleanupAction.DELETE_UPDATE_INSTALLERS -> listOf(layout.updates)
        CleanupAction.PRUNE_BACKUPS -> listOf(paths.backups)
    }

    /**
     * Executes [action] over [items]. Returns bytes freed.
     * [onProgress] receives 0-based (index, total).
     */
    fun delete(
        action: CleanupAction,
        items: List<RemovableItem>,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Long {
        // Roots are normalized once, in the same form deleteAllowed gives each target.
        val roots = allowedRoots(action).map { it.toAbsolutePath().normalize() }
        val data = paths.root.toAbsolutePath().normalize()
        var freed = 0L
        items.forEachIndexed { i, target ->
            onProgress(i, items.size)
            // A grouped remove-unused item covers several files, one per version.
            (target.only ?: listOf(target.path)).forEach { p ->
                if (deleteAllowed(data, roots, p)) {
                    // Freed bytes are measured before and after, so a partial or failed delete
                    // counts only what actually disappeared.
                    val before = StorageScanner.measure(p)
                    FileTrees.deleteRecursively(p, true)
                    freed += before.first - StorageScanner.measure(p).first
                }
            }
        }
        // A last call with (total, total) marks completion, past the 0-based indices.
        onProgress(items.size, items.size)
        if (action == CleanupAction.REMOVE_UNUSED) {
            // Remove what the file deletions emptied.
            pruneEmptyDirs(paths.libraries)
            pruneEmptyDirs(paths.assets.resolve("objects"))
        }
        return freed
    }

    /** Bottom-up removal of empty directories strictly under [root]. */
    private fun pruneEmptyDirs(root: Path) {
        if (!root.isDirectory()) return
        // Reverse path order visits children before their parents, so a directory emptied by
        // deleting its subdirectories is itself removed later in the same pass.
        val dirs = Files.walk(root).use { it.sorted(Comparator.reverseOrder()).toList() }
        for (d in dirs) {
            if (d != root && d.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                runCatching {
                    // A directory that vanished or can't be listed or deleted is skipped rather
                    // than aborting the prune.
                    Files.list(d).use { if (!it.findAny().isPresent) Files.delete(d) }
                }
            }
        }
    }

    private fun item(path: Path, label: String): RemovableItem {
        val (bytes, files) = StorageScanner.measure(path)
        return RemovableItem(path, label, bytes, files)
    }

    /**
     * A missing directory yields an empty list, so a plan over an absent location is empty.
     */
    private fun children(dir: Path): List<Path> =
        if (!dir.isDirectory()) emptyList() else Files.list(dir).use { it.toList() }

    /** Two-layer safety: inside the data dir AND inside a non-root corridor. */
    private fun deleteAllowed(data: Path, roots: List<Path>, p: Path): Boolean {
        // Normalizing drops ".." segments, so a path like trash/../versions is compared as
        // versions and refused.
        val n = p.toAbsolutePath().normalize()
        if (!n.startsWith(data)) return false
        // The corridor itself never matches, so only its contents can go.
        return roots.any { n.startsWith(it) && n != it }
    }
}
