package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.game.world.WorldFiles
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.name

/**
 * Server-world operations: reading the active world from `server.properties`, listing world folders in the
 * server directory, backing them up via [WorldFiles], resetting and importing the active world, and exporting.
 *
 * Reset is a Trash move rather than a delete, so the old world can be recovered from the launcher trash.
 */
class ServerWorlds(
    backupsRoot: Path,
    private val trash: Trash,
    clock: () -> Long = { System.currentTimeMillis() },
) {
    val files = WorldFiles(backupsRoot, trash, "", clock)

    /** The world folder(s) the current `level-name` points at — overworld plus nether/end when they exist. */
    fun activeFolders(serverDir: Path): List<String> {
        val base = activeWorld(serverDir)
        return listOf(base, "${base}_nether", "${base}_the_end").filter {
            Files.isRegularFile(serverDir.resolve(it).resolve("level.dat"))
        }
    }

    // Falls back to "world" when level-name is missing, blank or not a safe file name.
    fun activeWorld(serverDir: Path): String =
        PropertiesDocument.read(serverDir.resolve("server.properties"))["level-name"]
            ?.trim()?.takeIf { it.isNotEmpty() && SafePaths.isSafeFileName(it) } ?: "world"

    fun list(serverDir: Path): List<ServerWorld> {
        if (!Files.isDirectory(serverDir)) return emptyList()
        val active = activeWorld(serverDir)
        // Sorted with the active world first, then newest level.dat, then by name.
        return Files.list(serverDir).use { entries ->
            entries
                .filter { Files.isRegularFile(it.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS) && SafePaths.isSafeFileName(it.name) }
                .toList()
                .map { dir ->
                    ServerWorld(
                        folder = dir.name,
                        sizeBytes = runCatching { FileTrees.listFiles(dir).sumOf { Files.size(dir.resolve(it)) } }.getOrDefault(0L),
                        modifiedAt = Files.getLastModifiedTime(dir.resolve("level.dat")).toMillis(),
                        // The nether/end companions are "the active world" too — see ServerWorld.isActive.
                        active = dir.name == active || dir.name.startsWith("${active}_"),
                    )
                }
                .sortedWith(compareByDescending<ServerWorld> { it.folder == active }.thenByDescending { it.modifiedAt }.thenBy { it.folder })
        }
    }

    /** Backups are kept under a per-server key, so different servers' backups never mix. */
    fun backup(serverId: String, serverDir: Path, folder: String, suffix: String = "", onProgress: (Float) -> Unit = {}): WorldBackup =
        files.backup(backupKey(serverId), serverDir, folder, suffix = suffix, onProgress = onProgress)

    fun backups(serverId: String): Map<String, List<WorldBackup>> = files.allBackups(backupKey(serverId))

    fun restore(serverId: String, serverDir: Path, backup: WorldBackup): Path = files.restore(backupKey(serverId), serverDir, backup)

    fun deleteBackup(serverId: String, backup: WorldBackup): Path = files.deleteBackup(backupKey(serverId), backup)

    /**
     * Keep only the newest [keep] backups carrying [suffix], across every folder. The suffix follows the
     * timestamp prefix of the backup file name (see WorldFiles.backup); the prefix is 15 chars, so anything
     * matching from index 15 carries this suffix.
     */
    fun prune(serverId: String, suffix: String, keep: Int): Int {
        var removed = 0
        // keep is at least 1, so the first matching entry of each folder's list always survives.
        for ((_, list) in backups(serverId)) {
            list
                .filter {
                    // Characters from index 15 on are the suffix part, so with suffix "-auto" both
                    // "-auto" and "-auto-..." match.
                    val token = it.path.name.removeSuffix(".zip").drop(15)
                    token == suffix || token.startsWith("$suffix-")
                }
                .drop(keep.coerceAtLeast(1))
                .forEach { stale -> deleteBackup(serverId, stale); removed++ }
        }
        return removed
    }

    /** Move the active world(s) into the Trash (not deleted) and return their folder names. */
    fun resetActive(serverId: String, serverDir: Path): List<String> {
        // Trash names carry the server id, so equal folder names from different servers don't
        // collide.
        val moved = activeFolders(serverDir).onEach { trash.move(serverDir.resolve(it), "worlds", "$serverId-$it") }
        return moved
    }

    /** Drop an imported world in as the active one.
     *
     *  The world is staged in a sibling directory and validated, then the current active world is moved to
     *  the Trash through [resetActive] and the staged folder is moved into its place, so the folder being
     *  replaced is never overwritten in place. The staging directory is always cleaned up. */
    fun importAsActive(serverId: String, serverDir: Path, source: Path): String {
        val active = activeWorld(serverDir)
        // Staging sits inside serverDir so the final move stays in the same tree. The nanoTime
        // suffix keeps it apart from leftovers of earlier imports.
        val staging = serverDir.resolve(".allavel-import-${System.nanoTime()}")
        try {
            if (Files.isDirectory(source)) {
                // Use the source itself if it holds level.dat, otherwise its single child that
                // does. Zero or several candidates give null and the import fails.
                val worldDir = when {
                    Files.isRegularFile(source.resolve("level.dat")) -> source
                    else -> Files.list(source).use { it.filter { d -> Files.isRegularFile(d.resolve("level.dat")) }.toList() }
                        .singleOrNull()
                }
                val root = worldDir ?: throw IOException("No level.dat in ${source.name}")
                FileTrees.copyRecursively(root, staging)
            } else {
                val prefix = zipWorldPrefix(source) ?: throw IOException("${source.name} has no level.dat")
                Archives.extractPrefixed(source, staging, listOf(prefix))
            }
            if (!Files.isRegularFile(staging.resolve("level.dat"))) throw IOException("${source.name} has no level.dat")
            // Never carry a lock into the supplied world
            Files.deleteIfExists(staging.resolve("session.lock"))
            // The active world goes to the Trash only after the staged copy has passed validation,
            // so a bad import leaves the current world in place.
            resetActive(serverId, serverDir)
            FileTrees.move(staging, serverDir.resolve(active))
        } finally {
            // After a successful move the staging path is gone. Cleanup errors are swallowed so
            // they never hide the exception that ended the try.
            runCatching { FileTrees.deleteRecursively(staging) }
        }
        return active
    }

    /** Zip [folder] and copy it into [targetDir] under a name that doesn't clash; the temporary backup is removed. */
    fun export(serverId: String, serverDir: Path, folder: String, targetDir: Path): Path {
        val backup = files.backup(backupKey(serverId), serverDir, folder, suffix = "-export")
        return try {
            // The first choice drops the "-export" marker, so a backup named "X-export.zip" of
            // folder "world" becomes "world-X.zip".
            var target = targetDir.resolve("$folder-${backup.path.name}".replace("-export.zip", ".zip"))
            var n = 2
            // On a clash the name becomes "<folder>-<backup name without -export.zip>-2.zip", then
            // -3 and so on until a free name is found.
            while (Files.exists(target)) target = targetDir.resolve("$folder-${backup.path.name.removeSuffix("-export.zip")}-${n++}.zip")
            Files.copy(backup.path, target, StandardCopyOption.COPY_ATTRIBUTES)
            target
        } finally {
            // The temporary backup is removed even when the copy fails.
            Files.deleteIfExists(backup.path)
        }
    }

    companion object {
        fun backupKey(serverId: String) = "server-$serverId"

        /** The level-name prefix inside world zip ("world/" or ""), or null if there is no level.dat at all. */
        fun zipWorldPrefix(zip: Path): String? =
            ZipFile(zip.toFile()).use { file ->
                val names = file.entries().asSequence()
                    .filter { !it.isDirectory }
                    .map { it.name.replace('\\', '/') }
                    .toList()
                if ("level.dat" in names) return ""
                // A level.dat at the root wins; otherwise only a level.dat exactly one folder deep
                // counts, and with several such folders the alphabetically first is used.
                names.filter { it.endsWith("/level.dat") && it.count { c -> c == '/' } == 1 }.minOrNull()?.removeSuffix("level.dat")
            }
    }
}
