package com.allavel.launcher.features.modules.market

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.core.net.getJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream

/**
 * Client of the Modules Market catalog. Reads the `/v1/modules` and
 * `/v1/presence` paths and downloads module packages. HTTP error responses are
 * rethrown as a [MarketException] carrying the error's status, code and detail.
 */
class ModulesMarketClient(
    private val http: HttpClient,
    val baseUrl: String,
) {

    /** Search / list the catalog. */
    suspend fun list(
        query: String,
        category: String?,
        sort: String,
        page: Int = 1,
        perPage: Int = 24,
    ): MarketPage = guarded {
        val q = buildString {
            // A blank query is left out; otherwise it is trimmed and cut to 100 characters before
            // encoding.
            if (query.isNotBlank()) append("q=").append(query.trim().take(100).encodeURLParameter())
            category?.let { if (isNotEmpty()) append('&'); append("category=").append(it.encodeURLParameter()) }
            // Sort is always present, so the query is never empty; with a blank query and no
            // category it reads "sort=new&page=1&per_page=24".
            if (isNotEmpty()) append('&')
            append("sort=").append(sort)
            append("&page=").append(page)
            append("&per_page=").append(perPage)
        }
        http.getJson<MarketPage>("$baseUrl/v1/modules?$q")
    }

    /** One module's page; null when the market answers 404. */
    suspend fun module(slug: String): MarketModule? = try {
        guarded { http.getJson<MarketModule>("$baseUrl/v1/modules/${slug.encodeURLPathPart()}") }
    } catch (e: MarketException) {
        // Only 404 becomes null; other market errors are rethrown.
        if (e.status == 404) null else throw e
    }

    /** Looks up presence entries for up to 100 distinct ids. */
    suspend fun presence(ids: List<String>): Map<String, PresenceEntry> {
        // An empty list returns without a request.
        if (ids.isEmpty()) return emptyMap()
        return guarded {
            // Duplicates are dropped before the cap of 100, and the joined list is encoded as one
            // parameter.
            http.getJson<Map<String, PresenceEntry>>("$baseUrl/v1/presence?ids=${ids.distinct().take(100).joinToString(",").encodeURLParameter()}")
        }
    }

    /**
     * Download a version's `.jar` into memory, capped at [MAX_PACKAGE] bytes.
     * The result also carries the server's `X-Content-SHA256` header, lowercased,
     * or null when the header is absent.
     */
    suspend fun download(slug: String, version: String): DownloadedPackage = guarded {
        val response = http.get(
            "$baseUrl/v1/modules/${slug.encodeURLPathPart()}/versions/${version.encodeURLPathPart()}/download",
        ) { timeout { requestTimeoutMillis = 120_000L } }
        if (!response.status.isSuccess()) {
            // If the error body cannot be read, an empty body is used so the status still reaches
            // the MarketException.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            throw toError(response.status.value, body)
        }
        val channel = response.bodyAsChannel()
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (true) {
            val n = channel.readAvailable(chunk, 0, chunk.size)
            // A negative count means the channel has ended.
            if (n < 0) break
            if (n > 0) {
                buf.write(chunk, 0, n)
                // The check runs after each chunk, so at most MAX_PACKAGE plus one 64 KiB chunk is
                // buffered before the throw; a package of exactly 10 MiB is accepted.
                if (buf.size() > MAX_PACKAGE) {
                    throw MarketException(413, "payload_too_large", "The package is larger than 10 MiB")
                }
            } else if (channel.isClosedForRead) {
                break
            }
        }
        DownloadedPackage(buf.toByteArray(), response.headers["X-Content-SHA256"]?.lowercase())
    }

    /** Turn an HTTP error status and body into a [MarketException]. */
    private fun toError(status: Int, body: String): MarketException {
        val parsed = AllavelApiException.parse(status, body)
        return MarketException(status, parsed.code, parsed.detail)
    }

    /** Runs [block], rethrowing an [HttpStatusException] as a [MarketException]. */
    private suspend fun <T> guarded(block: suspend () -> T): T =
        try {
            block()
        } catch (e: HttpStatusException) {
            // Other exceptions pass through unchanged.
            throw toError(e.status, e.body)
        }

    companion object {
        val CATEGORIES = listOf("utility", "performance", "mods", "servers", "worlds", "ai", "social", "developer")
        val SORTS = listOf("downloads", "new", "updated")
        /** Largest package size [download] accepts, in bytes. */
        const val MAX_PACKAGE = 10L * 1024 * 1024
    }
}
