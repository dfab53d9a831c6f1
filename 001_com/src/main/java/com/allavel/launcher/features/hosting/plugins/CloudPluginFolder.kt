package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.cloud.api.RemoteFile
import com.allavel.launcher.features.hosting.cloud.CloudApi
import com.allavel.launcher.features.hosting.cloud.CloudFileTooLargeException
import com.allavel.launcher.features.hosting.cloud.CloudPluginPaths
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.i18n.UserFacingException

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Plugins of a cloud server, managed through [CloudApi]: jars live in `plugins/`, or in
 * `plugins/disabled/` when disabled. The metadata of a jar is read by downloading the jar, hashing it
 * and opening its descriptor; [JarInfo] results are cached persistently under the jar's
 * `path|size|modified` key, so an unchanged jar is read only once.
 *
 * The platform and Minecraft version are guessed by [detect] from the server's egg and its startup
 * variables via [CloudPluginTarget.detect], unless the user chose them.
 */
class CloudPluginFolder(
    private val api: CloudApi,
    val server: CloudServer,
    dataDir: Path,
    cacheDir: Path,
    private val maxReadBytes: Long = defaultMaxJarBytes,
) : PluginFolder {

    private val log: Logger = LoggerFactory.getLogger(CloudPluginFolder::class.java)

    /**
     * An empty uuid falls back to apiId, which keeps the key non-empty for such servers.
     */
    override val key: String = "cloud:" + server.uuid.ifEmpty { server.apiId }
    override val deletesPermanently: Boolean = true

    override val origins: JsonFileStore<PluginOrigins> =
        JsonFileStore(dataDir.resolve("plugins.json"), PluginOrigins.serializer()) { PluginOrigins() }
    override val staging: Path = cacheDir.resolve("downloads")

    private val cache = JsonFileStore(cacheDir.resolve("jars.json"), JarCache.serializer()) { JarCache() }
    private val chosen = JsonFileStore(dataDir.resolve("target.json"), CloudPluginTarget.serializer()) {
        CloudPluginTarget()
    }

    /**
     * This limit is always the default, even when a different maxReadBytes was passed in.
     */
    override val maxFileBytes: Long
        get() = defaultMaxJarBytes

    /**
     * The target to work against and what was guessed. Each field the user chose wins over the
     * guessed one; the others are filled in from the guess.
     */
    suspend fun detect(): Detected {
        // Without startup info the folder falls back to the server's software name. An expired
        // session still surfaces as it is.
        val startup = try {
            api.startup(server)
        } catch (failure: UserFacingException) {
            // This catch must come before the generic one, or an expired session would be logged
            // and swallowed like any other failure.
            throw failure
        } catch (failure: Exception) {
            log.warn("Startup info of {} unavailable: {}", key, failure.toString())
            null
        }
        val egg = startup?.eggName ?: server.software
        val guessed = CloudPluginTarget.detect(
            eggName = egg,
            environment = startup?.variables.orEmpty().associate { it.key to it.value },
        )
        val stored = chosen.value
        return Detected(
            target = CloudPluginTarget(
                platform = stored.platform ?: guessed.platform,
                minecraftVersion = stored.minecraftVersion ?: guessed.minecraftVersion,
            ),
            eggName = egg,
            modded = stored.platform == null && guessed.platform == null && CloudPluginTarget.isModdedEgg(egg),
            chosen = stored.platform != null || stored.minecraftVersion != null,
        )
    }

    /**
     * Saves what the user picked. A version that is not a Minecraft version is rejected instead of
     * stored.
     */
    fun choose(platform: PluginPlatform, minecraftVersion: String?) {
        // A blank or whitespace-only version becomes null, which leaves the version to the guess.
        val trimmed = minecraftVersion?.trim()?.takeIf { it.isNotEmpty() }
        if (trimmed != null && !CloudPluginTarget.isMinecraftVersion(trimmed)) throw BadVersionException(trimmed)
        // The whole stored target is replaced, so passing null clears a version chosen earlier.
        chosen.update { CloudPluginTarget(platform, trimmed) }
    }

    /** `path|size|modified`: changes whenever the jar is renamed, resized or modified. */
    private fun cacheKey(jar: PluginJar): String = "${jar.path}|${jar.size}|${jar.modified}"

    override suspend fun jars(): List<PluginJar> {
        val enabled = api.listFiles(server, PAGE).orEmpty()
        val disabled = api.listFiles(server, DISABLED).orEmpty()
        val found = enabled.toPluginJars(PAGE) + disabled.toPluginJars(DISABLED)
        // Drops cached reads of jars that are no longer listed.
        val live = found.mapTo(HashSet(), ::cacheKey)
        // The store is written only when a stale entry exists, so an unchanged listing causes no
        // write.
        if (cache.value.jars.keys.any { it !in live }) {
            cache.update { state -> state.copy(jars = state.jars.filterKeys { it in live }) }
        }
        return found
    }

    override suspend fun info(jar: PluginJar, withSha1: Boolean): JarInfo {
        // A hit returns the stored read as is. The key changes whenever the jar is renamed,
        // resized or modified, so a hit cannot be stale.
        cache.value.jars[cacheKey(jar)]?.let { return it }
        // Too big to be downloaded just for its metadata.
        if (jar.size > maxReadBytes) return JarInfo()
        Files.createDirectories(staging)
        val temp = Files.createTempFile(staging, "read-", ".jar")
        return try {
            api.downloadFile(server, jar.path, temp, maxReadBytes)
            val (name, version) = PluginDescriptor.read(temp)
            val fresh = JarInfo(name, version, Hashing.hashFile(temp, "SHA-1"))
            cache.update { it.copy(jars = it.jars + (cacheKey(jar) to fresh)) }
            fresh
        } catch (tooBig: CloudFileTooLargeException) {
            // A jar that turns out larger than the cap while downloading gets a blank result. It
            // is not cached, so it is downloaded again on the next call.
            JarInfo()
        } finally {
            // The temporary copy is removed whether the read succeeded, failed or was cut off at
            // the cap.
            Files.deleteIfExists(temp)
        }
    }

    /**
     * The metadata of a whole listing, read a few jars at a time since each miss is a full download.
     * A jar that fails to read gets a blank [JarInfo] instead of failing the whole listing; a
     * [UserFacingException] still fails it.
     */
    suspend fun infos(jars: List<PluginJar>): Map<PluginJar, JarInfo> = coroutineScope {
        // At most three jars are downloaded at the same time.
        val slots = Semaphore(3)
        jars.map { jar ->
            async {
                slots.withPermit {
                    val info = runCatching { info(jar) }
                        .onFailure { failure ->
                            if (failure is UserFacingException) throw failure
                            log.warn("Could not read {}: {}", jar.path, failure.toString())
                        }
                        .getOrDefault(JarInfo())
                    jar to info
                }
            }
        }.awaitAll().toMap()
    }

    override suspend fun put(staged: Path, fileName: String) {
        val remote = "$PAGE/$fileName"
        CloudPluginPaths.requireFile(remote)
        try {
            val size = java.nio.file.Files.size(staged)
            // The size is checked before the jar is opened, so an oversized file is never parsed
            // or uploaded.
            if (size > maxFileBytes) throw CloudFileTooLargeException(maxFileBytes)
            // The jar is read before anything touches the server, so an unreadable jar is never uploaded.
            val (name, version) = PluginDescriptor.read(staged)
            val installed = Hashing.hashFile(staged, "SHA-1")
            api.uploadFile(server, remote, staged)
            // The upload is confirmed by the size the server lists for the file.
            val landed = jars().firstOrNull { it.path == remote }
            if (landed == null || landed.size != size) {
                throw IOException(
                    "$fileName is not on the server after the upload (expected $size bytes, found ${landed?.size})"
                )
            }
            // The entry is stored under the key built from the server's listing, not from the
            // staged file, so the next info() call on this jar hits without downloading it.
            cache.update { state ->
                state.copy(jars = state.jars + (cacheKey(landed) to JarInfo(name, version, installed)))
            }
        } finally {
            // The put contract consumes [staged].
            Files.deleteIfExists(staged)
        }
    }

    override suspend fun move(jar: PluginJar, target: String) {
        // Disabling moves the jar into `plugins/disabled/`, which is created first when it is missing.
        if (target.startsWith("$DISABLED/") && api.listFiles(server, DISABLED) == null) {
            api.createDisabledFolder(server)
        }
        api.renameFile(server, jar.path, target)
        // The rename is confirmed against a fresh listing: the target must be listed and the source gone.
        val after = jars()
        // Both conditions are required: a copy left at the source counts as a failed move.
        val happened = after.any { it.path == target } && after.none { it.path == jar.path }
        if (!happened) throw IOException("Moving ${jar.path} to $target did not take effect on the server")
    }

    override suspend fun delete(jar: PluginJar): Path? {
        api.deleteFile(server, jar.path)
        // The delete is confirmed against a fresh listing.
        if (jars().any { it.path == jar.path }) throw IOException("${jar.path} is still on the server after deleting it")
        // Nothing is kept to restore, which matches deletesPermanently being true.
        return null
    }

    // --- internals ---------------------------------------------------------------------------------

    private fun List<RemoteFile>.toPluginJars(dir: String): List<PluginJar> = this
        .filter { !it.isDirectory && !it.isSymlink && CloudPluginPaths.isAllowedFile("$dir/${it.name}") }
        .map { PluginJar(fileName = it.name, dir = dir, size = it.size, modified = it.modifiedAt) }

    /**
     * What [detect] came up with: the target to work against, the egg it was read from, whether the
     * egg is a modded one with no platform known, and whether the user chose part of the target.
     */
    data class Detected(
        val target: CloudPluginTarget,
        val eggName: String?,
        val modded: Boolean,
        val chosen: Boolean,
    )

    @Serializable
    data class JarCache(val jars: Map<String, JarInfo> = emptyMap())

    private companion object {
        /** Largest jar that is read or installed: 64 MiB. */
        const val defaultMaxJarBytes: Long = 64L * 1024 * 1024
        const val PAGE = "plugins"
        const val DISABLED = "plugins/disabled"
    }
}
