package com.allavel.launcher.core.modrinth

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Rate-aware, queued Modrinth API client. [SITE] is the
 * browser URL (project/version links), [baseUrl] is the API.
 *
 * Every request goes through [RateLimiter]; Modrinth's `429` is answered
 * with the `Retry-After` wait plus a bounded retry.
 */
class ModrinthClient(
    private val http: HttpClient,
    val baseUrl: String = "https://api.modrinth.com",
    private val limiter: RateLimiter = RateLimiter(),
    /** Pause before the N-th failure retry (1-based). */
    private val backoffMillis: (Int) -> Long = { attempt -> 500L shl (attempt - 1) },
) {
    // Rate-limit waits log at warn level and 5xx retries at debug level.
    private val log = LoggerFactory.getLogger(ModrinthClient::class.java)

    /** Cached `/v2/tag/...` catalogues, fetched once per client instance. */
    private val tagMutex = Mutex()
    // Both caches are read and written only under tagMutex. A failed fetch leaves its cache null,
    // so the next call fetches again.
    private var categoriesCache: List<CategoryTag>? = null
    private var gameVersionsCache: List<GameVersionTag>? = null

    suspend fun search(parameters: List<Pair<String, String>>): SearchResponse =
        get("/v2/search", SearchResponse.serializer()) {
            parameters.forEach { (k, v) -> parameter(k, v) }
        }

    suspend fun search(
        query: String, facets: List<List<String>>,
        index: String = "relevance", offset: Int = 0, limit: Int = 20,
    ): SearchResponse = search(searchParameters(query, facets, index, offset, limit))

    suspend fun project(idOrSlug: String): Project =
        get("/v2/project/${idOrSlug.encodeURLPathPart()}", Project.serializer())

    suspend fun projects(ids: Collection<String>): List<Project> =
        chunkedGet("/v2/projects", ids, Project.serializer())

    suspend fun members(projectId: String): List<TeamMember> = get(
        "/v2/project/${projectId.encodeURLPathPart()}/members",
        ListSerializer(TeamMember.serializer()),
    )

    suspend fun versions(
        projectId: String,
        loaders: Collection<String> = emptyList(),
        gameVersions: Collection<String> = emptyList(),
    ): List<ProjectVersion> = get(
        "/v2/project/${projectId.encodeURLPathPart()}/version",
        ListSerializer(ProjectVersion.serializer()),
    ) {
        // Filters go over the query string as JSON array text, e.g. loaders ["fabric","quilt"]. An
        // empty collection omits the parameter and leaves the result unfiltered.
        if (loaders.isNotEmpty()) parameter("loaders", jsonArray(loaders))
        if (gameVersions.isNotEmpty()) parameter("game_versions", jsonArray(gameVersions))
    }

    /** Unlike [versionOrNull], a missing version throws. */
    suspend fun version(id: String): ProjectVersion =
        get("/v2/version/${id.encodeURLPathPart()}", ProjectVersion.serializer())

    suspend fun versionsByIds(ids: Collection<String>): List<ProjectVersion> =
        chunkedGet("/v2/versions", ids, ProjectVersion.serializer())

    /** Returns null when [idOrSlug] is not found. */
    suspend fun projectOrNull(idOrSlug: String): Project? = missingOrNull { project(idOrSlug) }

    /** Returns null when the version is not found. */
    suspend fun versionOrNull(id: String): ProjectVersion? = missingOrNull { version(id) }

    /**
     * Batch identification: [sha1s] to their versions, keyed by hash.
     */
    suspend fun versionsByHashes(sha1s: Collection<String>): Map<String, ProjectVersion> =
        hashLookup("/v2/version_files", sha1s) {}

    /**
     * Latest versions for [sha1s], constrained to [loaders] and
     * [gameVersions] when those are non-empty.
     */
    suspend fun latestVersionsByHashes(
        sha1s: Collection<String>, loaders: Collection<String>, gameVersions: Collection<String>,
    ): Map<String, ProjectVersion> = hashLookup("/v2/version_files/update", sha1s) {
        // Empty filters are omitted from the body rather than sent as empty arrays.
        if (loaders.isNotEmpty()) put("loaders", JsonArray(loaders.map { JsonPrimitive(it) }))
        if (gameVersions.isNotEmpty()) put("game_versions", JsonArray(gameVersions.map { JsonPrimitive(it) }))
    }

    /** Shared POST core of the two hash lookups, in batches of up to 500
     *  distinct hashes whose results are merged. */
    private suspend fun hashLookup(
        path: String,
        sha1s: Collection<String>,
        extra: JsonObjectBuilder.() -> Unit,
    ): Map<String, ProjectVersion> {
        var out = emptyMap<String, ProjectVersion>()
        // Hashes are de-duplicated before batching, so 1200 distinct hashes make three requests of
        // 500, 500 and 200. An empty collection makes no request and returns an empty map.
        for (batch in sha1s.distinct().chunked(500)) {
            out = out + post(
                path,
                buildJsonObject {
                    put("hashes", JsonArray(batch.map { JsonPrimitive(it) }))
                    put("algorithm", "sha1")
                    // Runs after the fixed fields, so extra keys are added alongside hashes and
                    // algorithm.
                    extra()
                }.toString(),
                MapSerializer(String.serializer(), ProjectVersion.serializer()),
            )
        }
        return out
    }

    /**
     * Chunked GET of a bare JSON array for batch endpoints (<=100 distinct
     * ids per request); the results of all chunks are concatenated.
     */
    private suspend fun <T> chunkedGet(
        path: String,
        ids: Collection<String>,
        item: KSerializer<T>,
    ): List<T> = buildList {
        // An empty id collection sends no request and yields an empty list. Results keep chunk
        // order, e.g. 250 ids become requests of 100, 100 and 50.
        for (batch in ids.distinct().chunked(100)) {
            addAll(
                get(path, ListSerializer(item)) {
                    parameter("ids", jsonArray(batch))
                },
            )
        }
    }

    // ── tag catalogues ──────────────────────────────────────────────────

    /** Cached after the first fetch; [tagMutex] makes concurrent callers
     *  share one request. */
    suspend fun categories(): List<CategoryTag> = tagMutex.withLock {
        // Both catalogues share one mutex, so a slow categories fetch also holds up gameVersions
        // callers.
        categoriesCache ?: get("/v2/tag/category", ListSerializer(CategoryTag.serializer()))
            .also { categoriesCache = it }
    }

    suspend fun gameVersions(): List<GameVersionTag> = tagMutex.withLock {
        gameVersionsCache
            ?: get("/v2/tag/game_version", ListSerializer(GameVersionTag.serializer()))
                .also { gameVersionsCache = it }
    }

    /** `GET /v3/project/{id|slug}`. */
    suspend fun projectV3(idOrSlug: String): ProjectV3 =
        get("/v3/project/${idOrSlug.encodeURLPathPart()}", ProjectV3.serializer())

    /** `GET /v3/projects?ids=`, chunked like [projects]. */
    suspend fun projectsV3(ids: Collection<String>): List<ProjectV3> =
        chunkedGet("/v3/projects", ids, ProjectV3.serializer())

    // ── Modrinth account ────────────────────────────────────────────────

    /** The account the [token] belongs to. */
    suspend fun currentUser(token: String): ModrinthUser =
        get("/v2/user", ModrinthUser.serializer()) { auth(token) }

    /**
     * Projects followed by [userId], in v2 shape.
     */
    suspend fun followedProjects(userId: String, token: String): List<Project> = get(
        "/v2/user/${userId.encodeURLPathPart()}/follows",
        ListSerializer(Project.serializer()),
    ) { auth(token) }

    // Collections: the token is attached only when one is given.

    suspend fun userCollections(
        userId: String, token: String?,
    ): List<ModrinthCollection> = get(
        "/v3/user/${userId.encodeURLPathPart()}/collections",
        ListSerializer(ModrinthCollection.serializer()),
    ) { if (token != null) auth(token) }

    suspend fun collection(id: String, token: String?): ModrinthCollection =
        get("/v3/collection/${id.encodeURLPathPart()}", ModrinthCollection.serializer()) {
            if (token != null) auth(token)
        }

    /** The token goes into the Authorization header as-is, without a
     *  scheme prefix. */
    private fun HttpRequestBuilder.auth(token: String) {
        // Passing a null token to the collection calls skips this, so those requests go out
        // unauthenticated.
        header(HttpHeaders.Authorization, token)
    }

    // Only NOT_FOUND becomes null; every other failure still propagates.
    private suspend fun <T> missingOrNull(block: suspend () -> T): T? = try {
        block()
    } catch (e: ModrinthException) {
        if (e.isNotFound) null else throw e
    }

    // Produces JSON text such as ["a","b"] for use as a single query parameter value.
    private fun jsonArray(values: Collection<String>): String =
        JsonArray(values.map { JsonPrimitive(it) }).toString()

    private suspend fun <T> get(
        path: String,
        serializer: KSerializer<T>,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T = send(path, serializer) {
        HttpStatement(
            HttpRequestBuilder().apply {
                url("$baseUrl$path")
                common()
                block()
                // The method is set after the caller's block, so a block cannot turn a GET into
                // another method.
                method = HttpMethod.Get
            },
            http,
        ).execute()
    }

    private suspend fun <T> post(
        path: String, body: String, serializer: KSerializer<T>,
    ): T = send(path, serializer) {
        HttpStatement(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url("$baseUrl$path")
                common()
                // The hash-lookup body is pre-serialised JSON text, so the content type has to be
                // set explicitly.
                contentType(ContentType.Application.Json)
                setBody(body)
            },
            http,
        ).execute()
    }

    /** Sets the launcher's User-Agent on every request. */
    private fun HttpRequestBuilder.common() {
        // Applied to both GET and POST before the caller's block, so a block may override this
        // header.
        header(HttpHeaders.UserAgent, AppInfo.userAgent)
    }

    /**
     * The shared send/admission loop — one place for the limiter, failure
     * back-off and the 429 policy for the GET and POST paths. [request]
     * runs once per admitted attempt and yields the raw response; 429s are
     * retried up to [MAX_RATE_LIMIT_RETRIES] times, socket timeouts, I/O
     * failures and 5xx answers up to [MAX_FAILURE_RETRIES] times, and
     * failures end as [ModrinthException].
     */
    private suspend fun <T> send(
        path: String,
        serializer: KSerializer<T>,
        request: suspend () -> HttpResponse,
    ): T {
        // Only the last path segment names the failure, e.g. "/v2/project/abc/version" gives
        // "version".
        val subject = path.substringAfterLast('/')
        var rateLimitRetries = 0
        // One failure counter is shared by socket timeouts, I/O errors and 5xx answers, so at most
        // two retries happen in total across all three kinds.
        var failureRetries = 0
        while (true) {
            // Every attempt, including each retry, takes its own slot from the limiter.
            limiter.acquire()
            val response = try {
                request()
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpRequestTimeoutException) {
                throw ModrinthException(ModrinthException.Kind.TIMEOUT, subject = subject, detail = e.message.orEmpty(), cause = e)
            } catch (e: SocketTimeoutException) {
                if (++failureRetries <= MAX_FAILURE_RETRIES) {
                    // With the default back-off the first retry waits 500 ms and the second 1000
                    // ms.
                    delay(backoffMillis(failureRetries))
                    continue
                }
                throw ModrinthException(ModrinthException.Kind.TIMEOUT, subject = subject, detail = e.message.orEmpty(), cause = e)
            } catch (e: IOException) {
                if (++failureRetries <= MAX_FAILURE_RETRIES) {
                    delay(backoffMillis(failureRetries))
                    continue
                }
                throw ModrinthException(ModrinthException.Kind.NETWORK, subject = subject, detail = e.message ?: e.toString(), cause = e)
            }

            val status = response.status.value
            // Proactive pause: the budget is spent with a known reset.
            val remaining = response.headers["X-Ratelimit-Remaining"]?.toIntOrNull()
            val reset = response.headers["X-Ratelimit-Reset"]?.toLongOrNull()
            // This runs on every response, successful or not. The reset header is in seconds, so a
            // reset of 3 pauses the limiter for 3000 ms.
            if (remaining == 0 && reset != null) limiter.pauseFor(reset * 1000)

            // After three 429 retries this check fails and the response falls through to the error
            // path as RATE_LIMITED.
            if (status == 429 && ++rateLimitRetries <= MAX_RATE_LIMIT_RETRIES) {
                // Retry-After wins over the reset header, which wins over 5 s. Clamping means a
                // Retry-After of 120 waits 60 s and 0 waits 1 s.
                val seconds = (response.headers["Retry-After"]?.toLongOrNull() ?: reset ?: 5L)
                    .coerceIn(1, 60)
                log.warn("Modrinth rate limit hit on {}; waiting {} s", path, seconds)
                limiter.pauseFor(seconds * 1000)
                continue
            }
            // A 5xx that has used up its retries falls through and is thrown as kind HTTP.
            if (status >= 500 && ++failureRetries <= MAX_FAILURE_RETRIES) {
                log.debug("Modrinth answered {} on {}; retrying", status, path)
                delay(backoffMillis(failureRetries))
                continue
            }

            val text = try {
                response.bodyAsText()
            } catch (e: IOException) {
                // A stream failure after the status line is still a network
                // class — only decoding problems are BAD_RESPONSE.
                throw ModrinthException(ModrinthException.Kind.NETWORK, subject = subject, detail = e.message ?: e.toString(), cause = e)
            }
            if (!response.status.isSuccess()) {
                // The message prefers the error body's description, then its error, then the first
                // 200 characters of the raw body, then the status text. An undecodable body is
                // ignored rather than thrown.
                val detail = runCatching { launcherJson.decodeFromString(ErrorBody.serializer(), text) }
                    .getOrNull()?.let { it.description ?: it.error }
                throw ModrinthException(
                    kind = when (status) {
                        400 -> ModrinthException.Kind.BAD_REQUEST
                        404 -> ModrinthException.Kind.NOT_FOUND
                        429 -> ModrinthException.Kind.RATE_LIMITED
                        else -> ModrinthException.Kind.HTTP
                    },
                    status = status,
                    subject = subject,
                    detail = detail?.takeIf { it.isNotBlank() }
                        ?: text.take(200).takeIf { it.isNotBlank() }
                        ?: response.status.description,
                )
            }
            // Only a 2xx body reaches decoding; a decoding failure keeps the status for the
            // BAD_RESPONSE exception.
            return try {
                launcherJson.decodeFromString(serializer, text)
            } catch (e: SerializationException) {
                throw ModrinthException(
                    ModrinthException.Kind.BAD_RESPONSE, status, subject, e.message ?: e.toString(), e,
                )
            } catch (e: IllegalArgumentException) {
                // Decoding can also fail with a plain IllegalArgumentException.
                throw ModrinthException(
                    ModrinthException.Kind.BAD_RESPONSE, status, subject, e.message ?: e.toString(), e,
                )
            }
        }
    }

    // Both fields default to null, so an error body with either field missing still decodes.
    @Serializable
    private data class ErrorBody(val error: String? = null, val description: String? = null)

    companion object {
        /**
         * Each limit counts retries after the first attempt, so a request can be sent up to four
         * times under 429s and three times under failures.
         */
        private const val MAX_RATE_LIMIT_RETRIES = 3
        private const val MAX_FAILURE_RETRIES = 2
        // Browser-facing URL for project links, see [projectUrl].
        const val SITE = "https://modrinth.com"

        /**
         * Facets serialised as a JSON array of arrays of strings,
         * e.g. `[["categories:adventure"],["project_type:modpack"]]`.
         */
        fun facetsJson(facets: List<List<String>>): String =
            JsonArray(facets.map { group -> JsonArray(group.map { JsonPrimitive(it) }) }).toString()

        /**
         * The `/search` query parameters — [search]'s wire contract as a pure
         * function. A blank query is omitted entirely, as is the facets
         * parameter when [facets] is empty.
         */
        fun searchParameters(
            query: String, facets: List<List<String>>,
            index: String, offset: Int, limit: Int,
        ): List<Pair<String, String>> = buildList {
            // The query is trimmed, and a whitespace-only query is dropped rather than sent empty.
            if (query.isNotBlank()) add("query" to query.trim())
            if (facets.isNotEmpty()) add("facets" to facetsJson(facets))
            add("index" to index)
            // Offset and limit are always sent, even at their defaults of 0 and 20.
            add("offset" to offset.toString())
            add("limit" to limit.toString())
        }

        /** The browse URL for a project, given its `project_type` segment and slug/id. */
        fun projectUrl(segment: String, slugOrId: String): String =
            "$SITE/$segment/$slugOrId"
    }
}
