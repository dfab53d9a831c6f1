package com.allavel.launcher.features.news

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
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
 * Fetches the Allavel news feed from the site, keeps the last good copy on disk as a fallback,
 * and tracks which posts the user has read.
 */
class AllavelNews(
    private val http: HttpClient,
    private val siteBase: String,
    private val cacheDir: Path,
    readFile: Path,
) {
    private val log = LoggerFactory.getLogger(AllavelNews::class.java)

    /**
     * Serializes fetches, so a concurrent caller waits and then reuses the cached list.
     */
    private val mutex = Mutex()
    private var cached: List<NewsPost>? = null

    /** The ids of the posts the user has read. */
    val readState = JsonFileStore(readFile, NewsReadState.serializer()) { NewsReadState() }

    /** The sanitized posts; the in-memory copy unless [forceRefresh] or nothing was fetched yet. */
    suspend fun posts(forceRefresh: Boolean = false): List<NewsPost> = mutex.withLock {
        if (!forceRefresh) cached?.let { return it }

        val cacheFile = cacheDir.resolve(CACHE_FILE)
        val fetched = try {
            val body = http.getText("$siteBase/news.json")
            // Parse before writing so a body that is not a feed never overwrites the last good
            // copy on disk.
            val parsed = parse(body)
            withContext(Dispatchers.IO) {
                Files.createDirectories(cacheDir)
                Files.writeString(cacheFile, body)
            }
            parsed
        } catch (e: IOException) {
            // Fall back to the copy last written to disk; without a readable one, rethrow.
            log.warn("Allavel news unavailable ({}); using the cached copy if any", e.message)
            withContext(Dispatchers.IO) {
                // A corrupt cache file yields null, so the original network error is rethrown
                // rather than the parse error.
                if (Files.exists(cacheFile)) runCatching { parse(Files.readString(cacheFile)) }.getOrNull() else null
            } ?: throw e
        }

        // Disk keeps the raw body, so the fallback copy is sanitized again here.
        AllavelNewsRules.sanitize(fetched).also { cached = it }
    }

    /** Decodes the feed; a body that is not one surfaces as an [IOException]. */
    internal fun parse(body: String): List<NewsPost> = try {
        launcherJson.decodeFromString(NewsFeed.serializer(), body).posts
    } catch (e: IllegalArgumentException) {
        log.debug("news.json is not a feed: {}", body.take(80))
        throw IOException("the site did not return the news feed", e)
    }

    /** Adds [id] to the read set, leaving the state untouched if it is already there. */
    fun markRead(id: String): NewsReadState =
        readState.update {
            if (id in it.read) it else it.copy(read = it.read + id)
        }

    companion object {
        const val CACHE_FILE = "allavel-news.json"
    }
}

/** The news feed of these services: posts cached under `cache/`, read ids in `news-read.json`. */
val AppServices.allavelNews: AllavelNews
    get() = feature(AllavelNews::class) {
        AllavelNews(http, endpoints.site, paths.cache, paths.root.resolve("news-read.json"))
    }
