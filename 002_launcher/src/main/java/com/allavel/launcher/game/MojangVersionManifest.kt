/*
 * Provides the game version manifest through one suspend call that holds a mutex, so the in-memory
 * copy and its fetch time are read and written only under the lock. A fresh in-memory copy is
 * reused; otherwise the text is downloaded, parsed, saved to the cache directory and kept in
 * memory. On an I/O error it falls back to memory first, then to the disk copy.
 */
package com.allavel.launcher.game

import com.allavel.launcher.core.Endpoints
import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.model.VersionManifest
import io.ktor.client.HttpClient
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Fetches (and disk-caches) Mojang's version manifest — the index of every game version and where its
 * full version JSON lives.
 */
class MojangVersionManifest(
    private val http: HttpClient,
    private val paths: LauncherPaths,
    private val url: String = Endpoints.fromSystemProperties().mojangMeta + PATH,
) {
    private val log: Logger = LoggerFactory.getLogger(MojangVersionManifest::class.java)
    private val mutex = Mutex()
    private var cached: VersionManifest? = null
    private var fetchedAt = 0L

    private val diskCopy: Path get() = paths.cache.resolve("version_manifest_v2.json")

    /** The manifest, refreshed when older than [CACHE_TTL_MS] or when [forceRefresh] is set; falls back
     *  to a disk copy when offline. */
    suspend fun get(forceRefresh: Boolean = false): VersionManifest = mutex.withLock {
        val now = System.currentTimeMillis()
        // Reuse needs no forced refresh and an age under the TTL; fetched at 0 ms, a call at
        // 599,999 ms reuses it, one at 600,000 ms fetches again.
        cached?.takeIf { !forceRefresh && (now - fetchedAt) < CACHE_TTL_MS }?.let { return@withLock it }
        try {
            val body = http.getText(url)
            val parsed = launcherJson.decodeFromString(VersionManifest.serializer(), body)
            // Decoding runs before this write, so a body that fails to parse never replaces the
            // disk copy.
            withContext(Dispatchers.IO) {
                Files.createDirectories(diskCopy.parent)
                Files.writeString(diskCopy, body)
            }
            cached = parsed
            fetchedAt = now
            parsed
        } catch (e: IOException) {
            // A stale in-memory manifest is preferred over disk, even past the TTL or when a
            // refresh was forced.
            cached?.let { return@withLock it }
            withContext(Dispatchers.IO) {
                if (Files.exists(diskCopy)) {
                    log.warn("Using cached version manifest (network error: {})", e.toString())
                    // This fills the memory copy but leaves fetchedAt unchanged, so the next call
                    // tries the network again.
                    launcherJson.decodeFromString(VersionManifest.serializer(), Files.readString(diskCopy))
                        .also { cached = it }
                } else {
                    // With no disk copy, the network error reaches the caller.
                    throw e
                }
            }
        }
    }

    companion object {
        const val PATH = "/mc/game/version_manifest_v2.json"
        /**
         * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
         */
        private const val CACHE_TTL_MS = 10L * 60L * 1000L
    }
}
