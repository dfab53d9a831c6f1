package com.allavel.launcher.core.storage

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.pathString

/**
 * Reversible deletion.
 *
 * Anything a feature "deletes" is [move]d into a per-category container under [root] (e.g.
 * `trash/external-media/20260714-093012-123-clip.mp4/`), never unlinked outright. The recorded
 * item keeps its **filename**, the container is timestamped to millisecond precision so
 * same-second deletions can't collide, and a category may keep several items in it. The trash is
 * then recoverable with [restore], or emptied for good only via an explicit [purge] /
 * [purgeOlderThan]. Each move also records [TrashRecord]s (when an `index` is configured) with
 * optional feature metadata, the deletion time, and the path the item came from.
 */
class Trash(
    val root: Path,
    index: Path? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val records: JsonFileStore<TrashIndex>? =
        index?.let { JsonFileStore(it, TrashIndex.serializer()) { TrashIndex() } }

    /**
     * Move [source] into `<root>/<category>/<timestamp>-<label>/`, keeping its filename, and return
     * the path it now lives at. Throws on the filesystem errors [FileTrees.move] surfaces.
     */
    fun move(
        source: Path,
        category: String,
        label: String = source.fileName.toString(),
        meta: Map<String, String> = emptyMap(),
    ): Path {
        // Category must be a single safe name so it can't add or escape path components.
        require(SafePaths.isSafeFileName(category)) { "Bad trash category: $category" }
        // The container is labelled, and the label may be an arbitrary title — keep only simple,
        // bounded characters so it can't split the name.
        val safeLabel = label.map { if (it.isLetterOrDigit() || it in "._-") it else '_' }
            .joinToString("").take(80).ifEmpty { "item" }
        val dir = root.resolve(category)
        // One clock read feeds both the container stamp and the record's deletedAt, so the two
        // agree.
        val now = clock()
        // stampOf parses with the same system zone, so a legacy item's date comes back right only
        // while the zone is unchanged.
        val stamp = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()))
        // Millisecond stamp + a counter to disambiguate the vanishingly rare same-millisecond pair.
        var container = dir.resolve("$stamp-$safeLabel")
        var n = 2
        // Clashes get numbered suffixes, e.g. "20260714-093012-123-clip.mp4-2", then "-3". With
        // NOFOLLOW_LINKS, even a dangling symlink counts as taken.
        while (container.exists(LinkOption.NOFOLLOW_LINKS)) container = dir.resolve("$stamp-$safeLabel-${n++}")
        Files.createDirectories(container)
        // The target is <category>/<container>/<filename>, the three-part shape requireItem
        // accepts.
        val target = container.resolve(source.fileName.toString())
        try {
            FileTrees.move(source, target)
        } catch (e: Exception) {
            // deleteIfExists only removes an empty directory. If the move left part of the item
            // behind, the delete fails and is swallowed here, and the original error is rethrown
            // either way.
            runCatching { container.deleteIfExists() } // don't leave an empty container behind on a failed move
            throw e
        }
        records?.update { idx ->
            idx.copy(records = idx.records + TrashRecord(key(target), source.toAbsolutePath().normalize().toString(), now, meta))
        }
        return target
    }

    /**
     * Restore a [trashed] item to [destination], re-creating any missing parents. Tidies the
     * now-empty container it came out of. Throws [java.nio.file.FileAlreadyExistsException] if
     * something already occupies [destination] (never overwrites).
     */
    fun restore(trashed: Path, destination: Path, category: String? = null): Path {
        val item = requireItem(trashed, category)
        // This check runs before any parent directories are created, so a refused restore changes
        // nothing.
        if (destination.exists(LinkOption.NOFOLLOW_LINKS)) throw FileAlreadyExistsException(destination.toString())
        Files.createDirectories(destination.toAbsolutePath().parent)
        FileTrees.move(item, destination)
        // Move first, then tidy, then forget. If the move throws, the item and its record both
        // stay.
        removeIfEmpty(item.parent)
        forget(item)
        return destination
    }

    /**
     * Restore a [trashed] item to the path recorded when it was deleted (see [record].original).
     * Throws [NoSuchFileException] if no restorable origin was recorded — there is nothing to restore
     * to.
     */
    fun restoreToOrigin(trashed: Path, category: String? = null): Path {
        // With no index configured, record is always null, so this always throws.
        val origin = record(trashed)?.original ?: throw NoSuchFileException("$trashed has no recorded origin")
        return restore(trashed, Path.of(origin), category)
    }

    /**
     * Whether [path] is one of this trash's items — a contained trash-shaped path (that exists)
     * that [restore] / [purge] / [restoreToOrigin] would accept right now.
     */
    fun contains(path: Path, category: String? = null): Boolean =
        runCatching { requireItem(path, category) }.isSuccess

    /** The recorded metadata for a [trashed] item, or null if it isn't tracked. */
    fun record(trashed: Path): TrashRecord? = runCatching { key(trashed) }.getOrNull()
        ?.let { item -> records?.value?.records?.firstOrNull { it.item == item } }

    /**
     * Every item currently trashed, newest first.
     *
     * The deletion time of a recorded item is the recorded [TrashRecord.deletedAt] (millisecond
     * precision). A **legacy** item with no record falls back to a deletion time **parsed back from
     * its container's timestamped name** (the same [STAMP] format it was written with), with the
     * container's `lastModifiedTime` only as a last resort for an unparseable name, and 0 if even
     * that can't be read.
     *
     * It also prunes index entries for items that no longer exist.
     */
    fun items(): List<TrashedItem> {
        // With no index, every item falls back to its container's stamp.
        val byItem = records?.value?.records?.associateBy { it.item }.orEmpty()
        val out = buildList {
            for (category in children(root)) {
                if (!category.isDirectory(LinkOption.NOFOLLOW_LINKS)) continue
                for (container in children(category)) {
                    if (!container.isDirectory(LinkOption.NOFOLLOW_LINKS)) continue
                    for (item in children(container)) {
                        val rec = byItem[key(item)]
                        val deletedAt = rec?.deletedAt
                            ?: stampOf(container.fileName.toString())
                            ?: runCatching { Files.getLastModifiedTime(container).toMillis() }.getOrDefault(0L)
                        add(TrashedItem(item, category.fileName.toString(), deletedAt, rec))
                    }
                }
            }
        }
        // Prune index entries whose item is gone. Keyed by the trash-relative path
        // (<category>/<container>/<filename>).
        val alive = out.mapTo(HashSet()) { key(it.path) }
        // The index is rewritten only when a stale entry exists, so a plain listing doesn't write
        // the file.
        if (byItem.keys.any { it !in alive }) records?.update { idx -> idx.copy(records = idx.records.filter { it.item in alive }) }
        return out.sortedByDescending { it.deletedAt }
    }

    /** Permanently remove a [trashed] item (the only operation that actually deletes bytes). */
    fun purge(trashed: Path) {
        val item = requireItem(trashed, null)
        FileTrees.deleteRecursively(item) // exactly the one checked subtree, never a broader glob
        removeIfEmpty(item.parent)
        forget(item)
    }

    /** Permanently remove every item deleted more than [maxAgeMs] ago. Returns how many were purged. */
    fun purgeOlderThan(maxAgeMs: Long): Int {
        // An item deleted at epoch 0 isn't "old and confirmed" but *unknown* (a legacy container we
        // couldn't date) — never purge those without a known age. Everything else *strictly* older
        // than the cutoff is confirmed old and may go.
        val cutoff = clock() - maxAgeMs
        // The range starts at 1, so undated (0) and negative times are excluded. "until" is
        // exclusive, so an item deleted exactly at the cutoff is kept.
        val old = items().filter { it.deletedAt in 1 until cutoff }
        // A failed purge is counted out and skipped, and the remaining items are still tried.
        return old.count { runCatching { purge(it.path) }.isSuccess }
    }

    /** Drop [item] from the deletion index. */
    private fun forget(item: Path) {
        // key throws when item and root can't be relativized (e.g. different roots). Such a path
        // can't have a record, so there is nothing to drop.
        val item = runCatching { key(item) }.getOrNull() ?: return
        records?.update { idx ->
            if (idx.records.none { it.item == item }) idx
            else idx.copy(records = idx.records.filterNot { it.item == item })
        }
    }

    /** Canonical index key of [item]: its path relative to this trash's [root]. */
    private fun key(item: Path): String =
        root.toAbsolutePath().normalize().relativize(item.toAbsolutePath().normalize()).joinToString("/")

    /** Verify [trashed] is a real item inside this trash (and under [category] when given). Anchored, so no traversal escapes. */
    private fun requireItem(trashed: Path, category: String?): Path {
        val base = root.toAbsolutePath().normalize()
        val item = trashed.toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so a sibling like "trash-old" is not
        // inside "trash".
        if (!item.startsWith(base)) throw NoSuchFileException("$trashed is not in the trash")
        val rel = base.relativize(item) // <category>/<container>/<filename>[...]
        // Exactly <category>/<container>/<filename>: the item must be a DIRECT file/dir child of a
        // container that is a DIRECT child of a category. This rejects the category dir itself, and
        // every deeper path (a file *inside* a trashed directory can't be restored/purged on its
        // own — that would silently orphan the parent's index record).
        if (rel.nameCount != 3 ||
            (category != null && rel.getName(0).pathString != category)
        ) throw NoSuchFileException("$trashed is not a trashed item")
        // With NOFOLLOW_LINKS, a dangling symlink item still counts as present.
        if (!item.exists(LinkOption.NOFOLLOW_LINKS)) throw NoSuchFileException(item.toString())
        return item
    }

    /** Delete [dir] if it is now empty (used to tidy a container we just emptied). */
    private fun removeIfEmpty(dir: Path) {
        // A missing or unreadable dir is ignored, and a non-empty one is kept.
        runCatching { Files.list(dir).use { if (it.findAny().isEmpty) Files.delete(dir) } }
    }

    // NOFOLLOW_LINKS keeps listing from descending through a symlinked directory. A missing root
    // yields no items.
    private fun children(dir: Path): List<Path> =
        if (!dir.isDirectory(LinkOption.NOFOLLOW_LINKS)) emptyList() else Files.list(dir).use { it.toList() }

    companion object {
        // Millisecond timestamps so two deletions in the same second still get their own container.
        private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")

        /** The epoch-millis a legacy container trashed at [STAMP] was deleted at, or null if its name isn't a stamp. */
        internal fun stampOf(container: String): Long? =
            runCatching {
                // The container name is `STAMP + "-" + label`; parse the leading STAMP_LENGTH chars.
                LocalDateTime.parse(container.take(STAMP_LENGTH), STAMP).atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            }.getOrNull()

        /**
         * "yyyyMMdd-HHmmss-SSS" is 8 + 1 + 6 + 1 + 3 = 19 characters, so only the stamp is parsed
         * and the "-label" suffix is ignored.
         */
        private const val STAMP_LENGTH = 19 // "yyyyMMdd-HHmmss-SSS"
    }
}
