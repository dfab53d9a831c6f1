package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.content.KnownFile
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.name

/**
 * The write → move → swap core of a sync: direct downloads and blobs are
 * fetched into a private staging dir, the one writable file (options.txt) is
 * merged with the player's copy, and only then are the changed files swapped
 * into the live tree in a single move loop. If the swap fails, whatever was
 * placed is deleted and the previous files are moved back.
 */
internal suspend fun SharedFiles.applySharedSync(
    plan: SharedRules.SyncPlan,
    folders: Collection<String>,
    gameDir: Path,
    label: String,
    onProgress: (Float) -> Unit,
    downloadBlob: suspend (SharedFile, Path) -> Unit,
): List<KnownFile> {
    // Re-check every path at the write boundary, before any byte touches disk.
    for (f in plan.write) require(SharedRules.isShareablePath(f.path, folders)) { "Unsafe path ${f.path}" }
    for (p in plan.remove) require(SharedRules.isShareablePath(p, folders)) { "Unsafe path $p" }

    // The nanoTime suffix keeps each sync's scratch dir separate from earlier leftovers.
    val work = scratch.resolve("sync-${System.nanoTime()}")
    try {
        val staging = work.resolve("new")
        val backup = work.resolve("backup")

        // Wave 1 - direct downloads straight into staging, pinned to the plan's
        // checksums and size. Every URL must pass the host allowlist first.
        val urls = plan.write.filter { !it.isBlob }
        // Non-blob entries carry a URL; every host is checked before any download starts, so one
        // bad URL aborts the whole sync.
        for (f in urls) require(urlAllowed(f.url!!)) { "Download host not allowed for ${f.path}" }
        val requests = urls.map { f ->
            DownloadRequest(
                f.url!!,
                staging.resolve(f.path),
                listOfNotNull(Checksum.sha1(f.sha1), Checksum.sha512(f.sha512)),
                f.size,
            )
        }
        val blobs = plan.write.filter { it.isBlob }
        downloader.downloadAll(requests) { p ->
            onProgress(0.9f * p.fraction * requests.size / (requests.size + blobs.size).coerceAtLeast(1))
        }

        // Wave 2 - blobs, fetched in parallel into staging.
        val done = AtomicInteger()
        SharedFiles.forEachParallel(blobs) { f ->
            val dest = staging.resolve(f.path)
            dest.parent?.let { Files.createDirectories(it) }
            downloadBlob(f, dest)
            val n = done.incrementAndGet()
            // Downloads fill 0.9 of the bar; 3 requests and 2 blobs give 0.9 * (3 + 2) / 5 = 0.9
            // after the last blob. coerceAtLeast(1) avoids dividing by zero on an empty plan.
            onProgress(0.9f * (requests.size + n) / (requests.size + blobs.size).coerceAtLeast(1))
        }

        // options.txt: merge the shared file with the player's existing one, if any.
        plan.write.firstOrNull { it.path == "options.txt" }?.let {
            // The staged copy exists here because options.txt was fetched in one of the waves;
            // mine stays null when the player has no regular file.
            val staged = staging.resolve("options.txt")
            val mine = gameDir.resolve("options.txt")
                .takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) }
            Files.writeString(staged, SharedRules.mergeOptions(Files.readString(staged), mine))
        }

        // Move phase - every path that is about to change (remove + write)
        // leaves the live tree first; a failure restores all of them and
        // clears what was placed.
        val moved = ArrayList<Pair<Path, Path>>()
        val movedFrom = HashSet<Path>()
        val placed = ArrayList<Path>()
        try {
            for (rel in plan.remove + plan.write.map { it.path }) {
                val current = gameDir.resolve(rel)
                // A path listed in both remove and write is backed up once.
                if (Files.exists(current) && movedFrom.add(current)) {
                    val to = backup.resolve(rel)
                    FileTrees.move(current, to)
                    moved += current to to
                }
            }
            // Placement starts only after every old path is in backup, so a failure can still
            // restore the full previous tree.
            for (f in plan.write) {
                val target = gameDir.resolve(f.path)
                FileTrees.move(staging.resolve(f.path), target)
                placed.add(target)
            }
        } catch (e: Throwable) {
            // runCatching lets each cleanup step run even if another fails, and the original error
            // is rethrown.
            for (p in placed) runCatching { Files.deleteIfExists(p) }
            // Moves are undone newest first, the reverse of the order they were made.
            for ((original, saved) in moved.asReversed()) {
                runCatching { FileTrees.move(saved, original) }
            }
            throw e
        }
        // Backup exists only if something was moved.
        if (moved.isNotEmpty()) trash.move(backup, "shared-instances", label)
        onProgress(1f)
        log.info(
            "Shared sync of {}: {} written, {} removed (to trash), {} kept",
            gameDir.name, plan.write.size, plan.remove.size, plan.keptExtras.size,
        )
        return plan.write.mapNotNull(SharedFiles.Companion::knownFile)
    } finally {
        // Runs on success and failure; the backup has already left for trash.
        FileTrees.deleteRecursively(work, true)
    }
}
