package com.allavel.launcher.features.servers.api

import com.allavel.launcher.core.modrinth.RateLimiter
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thin client over the anyserver.pro JSON API (Minecraft Java servers
 * directory). Requests are paced through a 50 req/min limiter, and a 429
 * pauses the limiter, honouring `Retry-After`.
 */
class AnyServerApi(
    private val http: HttpClient,
    private val base: String = SITE,
    private val limiter: RateLimiter = RateLimiter(MAX_PER_MINUTE, 60_000),
) {
    private val configMutex = Mutex()
    private var config: AnyServerConfig? = null

    /** Fetches one page of Minecraft Java servers matching the browse state. */
    suspend fun servers(
        sort: AnyServerSort,
        search: String = "",
        version: String? = null,
        tag: String? = null,
        hideOffline: Boolean = true,
        limit: Int = 24,
        offset: Int = 0,
    ): AnyServerPage {
        val q = buildString {
            append("game=mc_java")
            append("&sort=").append(sort.key)
            // Search text is trimmed, then encoded so spaces and '&' cannot break the query
            // string.
            append("&search=").append(search.trim().encodeURLParameter())
            // A null version or tag is sent as an empty parameter rather than left out of the
            // query.
            append("&version=").append((version ?: "").encodeURLParameter())
            append("&tags=").append((tag ?: "").encodeURLParameter())
            append("&hide_offline=").append(hideOffline)
            append("&limit=").append(limit)
            append("&offset=").append(offset)
        }
        return parsePage(fetch("$base/api/servers?$q"))
    }

    /** Fetches a single server by its numeric id. */
    suspend fun server(id: Long): AnyServerEntry =
        parseServer(fetch("$base/api/servers/$id"))

    /**
     * Fetches the site config. Memoized after the first successful call.
     */
    suspend fun config(): AnyServerConfig = configMutex.withLock {
        // Holding the mutex makes concurrent first callers share one fetch. A failed fetch throws
        // before assignment, so the next call tries again.
        config ?: parseConfig(fetch("$base/api/config")).also { config = it }
    }

    /**
     * Single choke point: pace through the shared limiter, send, and translate
     * a 429 into a backoff plus [RateLimitedException] and any other failure
     * status into [HttpStatusException].
     */
    private suspend fun fetch(url: String): String {
        // Each fetch takes one limiter slot before sending, so every endpoint shares the same
        // per-minute budget.
        limiter.acquire()
        val response = http.getWithRetry(url)
        return when {
            response.status.value == 429 -> {
                val retryAfterSec = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
                // A missing or non-numeric Retry-After falls back to 30 seconds. The value is
                // clamped to 1..600 seconds and converted to milliseconds, so "0" pauses for 1000
                // ms and "900" for 600000 ms.
                limiter.pauseFor(((retryAfterSec ?: 30).coerceIn(1, 600)) * 1000)
                throw RateLimitedException(retryAfterSec)
            }
            response.status.isSuccess() -> response.bodyAsText()
            else -> throw HttpStatusException(
                response.status.value, url,
                runCatching { response.bodyAsText() }.getOrDefault(""),
            )
        }
    }

    companion object {
        const val SITE = "https://anyserver.pro"
        /** Base URL for server thumbnail images. */
        const val THUMBNAIL_BASE = "https://cdn.anyserver.pro/thumbnails/"
        /** Request ceiling enforced client-side. */
        const val MAX_PER_MINUTE = 50

        fun parsePage(text: String): AnyServerPage = launcherJson.decodeFromString(text)
        fun parseServer(text: String): AnyServerEntry = launcherJson.decodeFromString(text)
        fun parseConfig(text: String): AnyServerConfig = launcherJson.decodeFromString(text)
    }
}
