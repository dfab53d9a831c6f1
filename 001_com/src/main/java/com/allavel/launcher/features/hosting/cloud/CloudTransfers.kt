package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.auth.allavel.AllavelStrings
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.cloud.CloudManager
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.panel.ImportKind
import com.allavel.launcher.features.cloud.panel.ImportResult
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelBackup
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.hosting.local.MotdText
import com.allavel.launcher.features.hosting.local.PropertiesDocument
import com.allavel.launcher.features.hosting.worldserver.WorldLayouts
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Moves things between the launcher and the cloud panel: importing a build (an instance),
 * importing a world as the server's own, and pulling a panel backup down as a launcher world.
 * Uploads are zipped to a temp file, handed to the panel, and removed again; the panel's
 * conflict codes are mapped to user-facing messages here.
 */
class CloudTransfers(
    private val manage: CloudManager,
    private val workDir: Path,
) {
    private fun panel(): PanelApi = manage.panel ?: throw UserFacingException(UiText.of(AllavelStrings.signedOut))

    /** Imports a build/instance from local files. */
    suspend fun importInstance(
        id: String,
        uploads: List<CloudUpload>,
        onProgress: (Float) -> Unit = {},
    ): ImportResult = withContext(Dispatchers.IO) {
        withZip(uploads) { zip ->
            mapped { panel().import(id, ImportKind.INSTANCE, zip, onProgress = { f -> f?.let(onProgress) }) }
        }
    }

    /** Imports a launcher world as the server's world, renamed to [worldName]. */
    suspend fun importWorld(
        id: String,
        world: Path,
        worldName: String,
        replace: Boolean,
        onProgress: (Float) -> Unit = {},
    ): ImportResult = withContext(Dispatchers.IO) {
        // Entries are placed under worldName, so "level.dat" becomes "worldName/level.dat".
        val uploads = FileTrees.listFiles(world)
            .filter { it != "session.lock" }   // the world's session lock is not uploaded
            .map { CloudUpload("$worldName/$it", world.resolve(it)) }
        withZip(uploads) { zip ->
            mapped(worldName) {
                panel().import(id, ImportKind.WORLD, zip, worldName, replace) { f -> f?.let(onProgress) }
            }
        }
    }

    /** Zips [uploads] to a temp file, runs [block] with it, and always removes the zip. */
    private suspend fun <T> withZip(uploads: List<CloudUpload>, block: suspend (Path) -> T): T {
        // Every entry must be a relative path with no ".." segment. A failing import throws before
        // anything is written to disk.
        require(uploads.all { it.remote.isNotBlank() && !it.remote.startsWith("/") && !it.remote.split('/').contains("..") }) { "Bad path in the import" }
        Files.createDirectories(workDir)
        // The eight random characters keep concurrent imports sharing workDir from writing to the
        // same zip.
        val zip = workDir.resolve("cloud-import-${UUID.randomUUID().toString().take(8)}.zip")
        try {
            // Entries are written sorted by remote path so the archive order is stable. Two
            // uploads with the same remote path make ZipOutputStream throw.
            ZipOutputStream(Files.newOutputStream(zip).buffered()).use { out ->
                uploads.sortedBy { it.remote }.forEach { upload ->
                    out.putNextEntry(ZipEntry(upload.remote))
                    Files.copy(upload.local, out)
                    out.closeEntry()
                }
            }
            // The return runs inside try, so the zip exists for the whole panel call and is
            // deleted only afterwards.
            return block(zip)
        } finally {
            // This also runs when zipping or the import fails, so a half-written zip is never left
            // behind.
            Files.deleteIfExists(zip)
        }
    }

    /**
     * Maps the panel's conflict replies to user-facing texts: a running server, and a world
     * (by [worldName]) already existing there.
     */
    private suspend fun <T> mapped(worldName: String? = null, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CloudApiException) {
            // Codes not listed here are rethrown unchanged.
            when (e.code) {
                "server_running", "not_stopped" -> throw UserFacingException(UiText.of(PanelStrings.serverRunning))
                "world_exists" -> throw UserFacingException(UiText.of(PanelStrings.worldExists, worldName ?: "world"))
                else -> throw e
            }
        }

    /**
     * Downloads [backup] from the panel and installs it under [saves] as a local world named
     * after [worldName] (made free of collisions).
     */
    suspend fun backupToWorld(
        id: String,
        backup: PanelBackup,
        saves: Path,
        worldName: String,
        onProgress: (Float?) -> Unit = {},
    ): Path = withContext(Dispatchers.IO) {
        val url = panel().backupUrl(id, backup)
        val job = workDir.resolve("backup-${UUID.randomUUID().toString().take(8)}")
        try {
            Files.createDirectories(job)
            val archive = job.resolve("backup.tar.gz")
            Files.newOutputStream(archive).use { out ->
                manage.backups.download(url, out) { got, size ->
                    onProgress(if (size != null && size > 0) got.toFloat() / size else null)
                }
            }
            // Progress goes back to null for extraction, which has no byte count.
            onProgress(null)
            val tree = job.resolve("files")
            if (archive.isZip()) {
                Archives.extractZip(archive, tree)
            } else {
                Archives.extractTarGz(archive, tree)
            }
            // The world's directory name comes from the backup's server.properties.
            val levelName = runCatching {
                PropertiesDocument.read(tree.resolve("server.properties"))["level-name"]
            }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: "world"
            val world = WorldLayouts.findWorld(tree, levelName)
                ?: throw UserFacingException(UiText.of(CloudTransferStrings.noWorldInBackup))
            val target = WorldLayouts.freeName(saves, worldName)
            WorldLayouts.toSingleplayer(world, target)
            target
        } finally {
            // A failed cleanup is swallowed so it can't replace the result or the exception
            // already in flight.
            runCatching { FileTrees.deleteRecursively(job) }
        }
    }

    /** Zip files start with "PK". */
    private fun Path.isZip(): Boolean = Files.newInputStream(this).use { input ->
        val magic = ByteArray(2)
        // A file shorter than two bytes counts as not a zip and is handled as tar.gz.
        input.read(magic) == 2 && magic[0] == 'P'.code.toByte() && magic[1] == 'K'.code.toByte()
    }

    /** The server's message of the day, as the panel reports it. */
    suspend fun readMotd(id: String): String? = panel().branding(id).motd

    suspend fun writeMotd(id: String, motd: String) {
        val (a, b) = MotdText.lines(motd)
        panel().setMotd(id, MotdText.join(a, b))
    }

    suspend fun uploadIcon(id: String, png: Path) {
        // Only the file read moves to the IO dispatcher. The panel call runs in the caller's
        // context.
        panel().setIcon(id, withContext(Dispatchers.IO) { Files.readAllBytes(png) })
    }
}
