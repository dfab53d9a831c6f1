package com.allavel.launcher.game.world

import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.name

/**
 * World backups and world‑level file operations:
 *
 *  - Backups go into `backups/<instanceId>/<world>/` as zips whose entries
 *    sit under `<world>/`.
 *  - Deleting a world or a backup is a move into the Trash, never a delete.
 *  - Restore unzips to a staging dir and only then swaps it in, so a failed
 *    restore does not leave a half-extracted live world.
 *
 * Everything addresses a world by its on‑disk folder name, which is
 * validated before being used as a path component.
 */
class WorldFiles(
    private val backupsRoot: Path,
    private val trash: Trash,
    private val savesFolder: String = "saves",
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // An empty savesFolder means worlds sit directly in gameDir.
    private fun savesOf(gameDir: Path): Path =
        if (savesFolder.isEmpty()) gameDir else gameDir.resolve(savesFolder)

    fun worldDir(gameDir: Path, folder: String): Path {
        // The folder becomes a path component, so it must be a single safe name.
        require(SafePaths.isSafeFileName(folder)) { "Bad world folder: $folder" }
        return Archives.safeResolve(savesOf(gameDir), folder)
    }

    fun backupDir(instanceId: String, folder: String): Path {
        // Both values become path components under backupsRoot.
        require(SafePaths.isSafeFileName(instanceId)) { "Bad instance id: $instanceId" }
        require(SafePaths.isSafeFileName(folder)) { "Bad world folder: $folder" }
        return backupsRoot.resolve(instanceId).resolve(folder)
    }

    /**
     * Zips the world into the backup dir and returns the backup.
     * [onProgress] reports 0‒1 (done bytes ÷ total bytes), only when the
     * whole percent changes. [isActive] is checked per file and cancels by
     * throwing [CancellationException]; a half-written file is then deleted.
     * The backup only appears (under its final name) once complete.
     *
     * [suffix] is an optional tag appended to the timestamped name
     * (`yyyyMMdd-HHmmss-suffix.zip`).
     */
    fun backup(
        instanceId: String,
        gameDir: Path,
        folder: String,
        onProgress: (Float) -> Unit = {},
        isActive: () -> Boolean = { true },
        suffix: String = "",
    ): WorldBackup {
        // The suffix is either empty or a dash plus 1 to 16 lowercase letters, so it can never
        // look like the numeric "-2", "-3" that reserveTarget appends, and it never touches the
        // first 15 characters that createdAt parses.
        require(suffix.isEmpty() || suffix.matches(Regex("-[a-z]{1,16}"))) { "Bad backup suffix: $suffix" }
        val world = worldDir(gameDir, folder)
        // The source must be a world, i.e. contain level.dat.
        if (!Files.isRegularFile(world.resolve(LEVEL_DAT), LinkOption.NOFOLLOW_LINKS))
            // A folder without level.dat is reported as missing rather than backed up.
            throw NoSuchFileException(world.resolve(LEVEL_DAT).toString())
        // session.lock is never put into a backup.
        val files = FileTrees.listFiles(world)
            .filter { it.substringAfterLast('/') != SESSION_LOCK }
            .map { world.resolve(it) }
        // Files whose size can't be read count as 0. The floor of 1 keeps the percent division
        // defined for a world with no bytes.
        val total = files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) }.coerceAtLeast(1L)
        val dir = Files.createDirectories(backupDir(instanceId, folder))
        val stamp = STAMP.format(
            java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(clock()),
                java.time.ZoneId.systemDefault(),
            ),
        ) + suffix
        // Reserve the final name with CREATE_NEW (two stamps within the same
        // second never clobber each other) and write to the reserved sibling;
        // the rename publishes the .zip only once it is complete.
        val (target, partStream) = reserveTarget(dir, stamp)
        // This is the same name reserveTarget opened with CREATE_NEW.
        val part = target.resolveSibling(target.name + ".part")
        var done = 0L
        // Starting at -1 means the first chunk always reports, even at 0%.
        var reported = -1
        try {
            // Closing the stream writes the zip's central directory and closes the .part stream.
            // This must finish before the move, or the published .zip would be truncated.
            ZipOutputStream(partStream.buffered()).use { out ->
                val buf = ByteArray(64 * 1024)
                for (file in files) {
                    if (!isActive()) throw CancellationException("Backup cancelled")
                    // Entry names always use '/', whatever the platform separator is.
                    val rel = world.relativize(file).joinToString("/") { it.toString() }
                    out.putNextEntry(
                        ZipEntry("$folder/$rel").apply { time = Files.getLastModifiedTime(file).toMillis() },
                    )
                    Files.newInputStream(file).use { input ->
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            done += read
                            // Step only when the whole percent changes.
                            val percent = minOf((done * 100 / total).toInt(), 100)
                            if (percent != reported) {
                                reported = percent
                                onProgress(percent / 100f)
                            }
                        }
                    }
                    out.closeEntry()
                }
            }
            // Same-directory sibling, so the move is a rename.
            Files.move(part, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
        } catch (t: Throwable) {
            // Cancel / IO failure: no partial file may survive.
            runCatching { Files.deleteIfExists(part) }
            // The original error, including CancellationException, reaches the caller unchanged.
            throw t
        }
        return WorldBackup(target, folder, clock(), Files.size(target))
    }

    /** Backups of one world for one instance, newest first. */
    fun backups(instanceId: String, folder: String): List<WorldBackup> =
        listBackups(backupDir(instanceId, folder), folder)

    /** All backups for an instance keyed by world folder. */
    fun allBackups(instanceId: String): Map<String, List<WorldBackup>> {
        require(SafePaths.isSafeFileName(instanceId)) { "Bad instance id: $instanceId" }
        val root = backupsRoot.resolve(instanceId)
        // A missing instance directory means no backups, not an error.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return emptyMap()
        // Only directories with safe names count as world folders.
        return Files.list(root).use { stream ->
            stream
                .filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) &&
                    SafePaths.isSafeFileName(it.name)
                }
                .toList()
        }
            .associate { it.name to listBackups(it, it.name) }
            .filterValues { it.isNotEmpty() }
    }

    private fun listBackups(dir: Path, folder: String): List<WorldBackup> {
        // Likewise, a missing world backup directory yields an empty list.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return Files.list(dir).use { stream ->
            stream
                .filter { it.name.endsWith(".zip") &&
                    Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
                }
                .toList()
        }
            .map { WorldBackup(it, folder, createdAt(it), Files.size(it)) }
            // Timestamp first; the path is a deterministic tie-breaker inside
            // the same second.
            .sortedWith(
                compareByDescending<WorldBackup> { it.createdAt }
                    .thenByDescending { it.path.toString() },
            )
    }

    /** Moves a backup into the Trash (undoable) and returns where it went. */
    fun deleteBackup(instanceId: String, backup: WorldBackup): Path =
        trash.move(requireBackup(backup), TRASH_BACKUPS, "$instanceId-${backup.worldFolder}")

    /**
     * Restores a backup onto [gameDir]. Extraction happens in a staging
     * directory inside the saves; the live world is swapped out only after
     * the staging dir is complete. The previous world goes to the Trash
     * (undoable).
     */
    fun restore(instanceId: String, gameDir: Path, backup: WorldBackup): Path {
        val zip = requireBackup(backup)
        val world = worldDir(gameDir, backup.worldFolder)
        val prefix = worldPrefix(zip)
            ?: throw IOException("${zip.name} is not a world backup (no $LEVEL_DAT)")
        // Staging sits inside the same saves directory that holds the target world.
        val staging = savesOf(gameDir).resolve(".allavel-restore-${clock()}")
        try {
            Archives.extractPrefixed(zip, staging, listOf(prefix))
            if (!Files.isRegularFile(staging.resolve(LEVEL_DAT), LinkOption.NOFOLLOW_LINKS))
                throw IOException("${zip.name} has no $LEVEL_DAT")
            // Swap in: old world → Trash, staging → world dir.
            val previous = if (Files.exists(world, LinkOption.NOFOLLOW_LINKS))
                // If this throws, the live world is left where it was and the outer catch removes
                // staging.
                trash.move(world, TRASH_WORLDS, "$instanceId-${backup.worldFolder}")
            else
                null
            try {
                FileTrees.move(staging, world)
            } catch (t: Exception) {
                // Put the previous world back if the swap failed; a rollback
                // failure is attached to the original error, not thrown instead.
                if (previous != null && !Files.exists(world, LinkOption.NOFOLLOW_LINKS))
                    runCatching { trash.restore(previous, world, TRASH_WORLDS) }
                        .onFailure(t::addSuppressed)
                throw t
            }
        } catch (t: Throwable) {
            // This catch covers both failed extraction and a failed swap. Staging is removed
            // either way and cleanup errors are ignored.
            runCatching { FileTrees.deleteRecursively(staging) }
            throw t
        }
        // After a successful move, staging normally no longer exists. A failure here does not undo
        // the restore.
        runCatching { FileTrees.deleteRecursively(staging) }
        return world
    }

    /** Accepts only `.zip` files directly inside `backupsRoot/<instance>/<world>/`. */
    private fun requireBackup(backup: WorldBackup): Path {
        // Normalizing first means a path with ".." cannot pass startsWith while pointing outside
        // the root.
        val root = backupsRoot.toAbsolutePath().normalize()
        val path = backup.path.toAbsolutePath().normalize()
        val allowed = path.startsWith(root) &&
            root.relativize(path).nameCount == 3 &&
            path.name.endsWith(".zip")
        if (!allowed) throw NoSuchFileException("${backup.path} is not a world backup")
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
            throw NoSuchFileException(path.toString())
        return path
    }

    /** Copies the world into a (possibly different) instance's saves. Returns the new folder name. */
    fun copy(fromGameDir: Path, folder: String, toGameDir: Path): String {
        val source = worldDir(fromGameDir, folder)
        if (!Files.isRegularFile(source.resolve(LEVEL_DAT), LinkOption.NOFOLLOW_LINKS))
            throw NoSuchFileException(source.resolve(LEVEL_DAT).toString())
        val saves = Files.createDirectories(savesOf(toGameDir))
        // The free name is picked before copying, and the copy lands under it only once staging is
        // complete.
        val name = freeFolderName(saves, folder)
        // Staging + swap (as with restore): a failed copy does not leave a
        // half-copied world folder behind.
        val staging = saves.resolve(".allavel-copy-${clock()}")
        try {
            FileTrees.copyRecursively(source, staging)
            // The source world's lock does not travel along.
            Files.deleteIfExists(staging.resolve(SESSION_LOCK))
            FileTrees.move(staging, saves.resolve(name))
        } catch (t: Throwable) {
            // A partial copy is removed and the original error is rethrown.
            runCatching { FileTrees.deleteRecursively(staging) }
            throw t
        }
        runCatching { FileTrees.deleteRecursively(staging) }
        return name
    }

    /** Moves the world into the Trash (undoable) and returns where it went. */
    fun delete(instanceId: String, gameDir: Path, folder: String): Path {
        val world = worldDir(gameDir, folder)
        // A missing world is an error, not a no-op.
        if (!Files.exists(world, LinkOption.NOFOLLOW_LINKS))
            // Deleting a world that doesn't exist fails instead of silently succeeding.
            throw NoSuchFileException(world.toString())
        return trash.move(world, TRASH_WORLDS, "$instanceId-$folder")
    }

    companion object {
        const val SAVES = "saves"
        const val LEVEL_DAT = "level.dat"

        /** Never backed up or copied. */
        const val SESSION_LOCK = "session.lock"
        /**
         * This is the Trash category for worlds, used by delete, restore and the restore rollback.
         */
        const val TRASH_WORLDS = "worlds"
        /**
         * This is the Trash category for deleted backup zips.
         */
        const val TRASH_BACKUPS = "backups"

        private val STAMP = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /**
         * Reserves `<stamp>.zip` (or `<stamp>-2.zip`, `-3`, …) via CREATE_NEW
         * and returns the final path next to its open `.part` file. Never
         * reuses existing backups.
         */
        private fun reserveTarget(dir: Path, stamp: String): Pair<Path, java.io.OutputStream> {
            var n = 1
            while (true) {
                // n = 1 gives "<stamp>.zip", then "<stamp>-2.zip", "<stamp>-3.zip", and so on.
                val name = if (n == 1) "$stamp.zip" else "$stamp-$n.zip"
                val candidate = dir.resolve(name)
                n++
                if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) continue
                try {
                    return candidate to Files.newOutputStream(
                        candidate.resolveSibling(candidate.name + ".part"),
                        java.nio.file.StandardOpenOption.CREATE_NEW,
                        java.nio.file.StandardOpenOption.WRITE,
                    )
                } catch (e: java.nio.file.FileAlreadyExistsException) {
                    // A concurrent reservation took the name — try the next one.
                }
            }
        }

        /** The stamp in the name is the truth; mtime only the fallback. */
        internal fun createdAt(zip: Path): Long =
            runCatching {
                // The pattern yyyyMMdd-HHmmss is 8 + 1 + 6 = 15 characters, so the suffix and any
                // "-n" counter are ignored. A name that doesn't parse falls back to the file's
                // mtime.
                java.time.LocalDateTime.parse(zip.name.take(15), STAMP)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            }.getOrElse { Files.getLastModifiedTime(zip).toMillis() }

        /** `name`, or `name (2)`, `(3)`… until no folder with that name exists. */
        internal fun freeFolderName(saves: Path, name: String): String {
            if (!Files.exists(saves.resolve(name), LinkOption.NOFOLLOW_LINKS)) return name
            var n = 2
            while (true) {
                val candidate = "$name ($n)"
                // Candidates that fail the safe-name check are skipped, and counting continues.
                if (!Files.exists(saves.resolve(candidate), LinkOption.NOFOLLOW_LINKS) &&
                    SafePaths.isSafeFileName(candidate)
                ) return candidate
                n++
            }
        }

        /**
         * The zip prefix of the world itself: `""` (world at the zip root),
         * `Welt/` (a single top-level folder), or `null` if there is no
         * `level.dat`.
         */
        internal fun worldPrefix(zip: Path): String? =
            ZipFile(zip.toFile()).use { zipFile ->
                val names = zipFile.entries().asSequence()
                    .filter { !it.isDirectory }
                    .map { it.name }
                    .toList()
                // A level.dat at the zip root wins. Otherwise only "<top>/level.dat", exactly one
                // level deep, counts. If several folders qualify, the lexicographically smallest
                // is used, and the prefix keeps its trailing '/'. Zips written by backup() yield
                // "<folder>/".
                when {
                    LEVEL_DAT in names -> ""
                    else -> names
                        .filter { it.endsWith("/$LEVEL_DAT") && it.count { c -> c == '/' } == 1 }
                        .minOrNull()
                        ?.removeSuffix(LEVEL_DAT)
                }
            }
    }
}
