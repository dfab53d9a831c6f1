package com.allavel.launcher.game

import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.model.VersionManifest
import io.ktor.client.HttpClient
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Fetches Mojang's `version_manifest_v2.json`. The result is kept in memory for ten minutes and
 * written to disk, where it is read back when the network request fails.
 */
class MojangVersionManifest(
    private val http: HttpClient,
    private val paths: LauncherPaths,
) {
    private val log = LoggerFactory.getLogger(MojangVersionManifest::class.java)
    private val mutex = Mutex()

    private var cached: VersionManifest? = null
    private var fetchedAt: Long = 0L

    private fun diskCopy(): Path = paths.cache.resolve("version_manifest_v2.json")

    /**
     * The mutex keeps concurrent callers from fetching at once and stops them racing on cached and
     * fetchedAt. forceRefresh skips only the age check.
     */
    suspend fun get(forceRefresh: Boolean = false): VersionManifest = mutex.withLock {
        val now = System.currentTimeMillis()
        cached?.let { if (!forceRefresh && now - fetchedAt < CACHE_TTL_MS) return it }
        try {
            val text = http.getText(URL)
            // The text is decoded before it is written, so a response that fails to parse never
            // replaces the disk copy.
            val parsed = launcherJson.decodeFromString<VersionManifest>(text)
            withContext(Dispatchers.IO) {
                Files.createDirectories(diskCopy().parent)
                Files.writeString(diskCopy(), text)
            }
            cached = parsed; fetchedAt = now; parsed
        } catch (e: IOException) {
            // On a network failure, any in-memory copy wins over disk. A disk load leaves
            // fetchedAt unchanged, so the next call tries the network again.
            cached ?: withContext(Dispatchers.IO) {
                if (Files.exists(diskCopy())) {
                    log.warn("Using cached version manifest (network error: {})", e.toString())
                    val disk = launcherJson.decodeFromString<VersionManifest>(Files.readString(diskCopy()))
                    cached = disk; disk
                } else throw e
            }
        }
    }

    companion object {
        const val URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
        private const val CACHE_TTL_MS = 10 * 60 * 1000L
    }
}
