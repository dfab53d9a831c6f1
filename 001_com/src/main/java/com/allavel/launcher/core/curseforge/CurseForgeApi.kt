/*
 * Wraps the launcher server's CurseForge routes as suspend calls that return decoded
 * kotlinx.serialization models. Each public method builds a path plus query pairs or a JSON body
 * and hands off to get or post. Both of those run through decode, which turns I/O failures,
 * non-2xx statuses and unparseable bodies into CurseForgeException. Bulk lookups dedupe their
 * input and send it in MAX_IDS-sized POSTs. Category and version lists are cached for the
 * instance's lifetime behind one shared Mutex, so a caller arriving mid-fetch waits and then reads
 * the cached list, unless that fetch threw.
 */
package com.allavel.launcher.core.curseforge

import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.i18n.UiText
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Thin client for the launcher server's CurseForge routes.
 *
 * `apiBaseUrl` is resolved per-request so a user-configured server change is picked up immediately.
 *
 * Non-2xx responses surface as a localized [CurseForgeException] keyed off the server's `error.code`, except an
 * I/O failure (timeout, DNS, refused connection) which surfaces as the `unreachable` code.
 */
class CurseForgeApi(private val http: HttpClient, private val apiBaseUrl: () -> String) {

    /**
     * Held across the network call, so categories, worldCategories and minecraftVersions run one
     * at a time, even for different classes.
     */
    private val tagMutex = Mutex()
    /**
     * Keyed by class id and shared with worldCategories, which stores under WORLDS_CLASS; a
     * CfClass with that same id reads and writes the same entry.
     */
    private val categoriesCache = HashMap<Int, List<CfCategory>>()
    /**
     * Null until the first successful fetch; a thrown fetch leaves it null so the next call tries
     * again, while an empty result is cached.
     */
    private var versionsCache: List<String>? = null

    /**
     * Recomputed on every read; trimEnd strips all trailing slashes, so a base of "host/" or
     * "host//" becomes "host/v1/curseforge".
     */
    val root: String
        get() = "${apiBaseUrl().trimEnd('/')}/v1/curseforge"

    // mods
    suspend fun search(query: CfSearchQuery): CfPage<CfMod> = get("/mods/search", query.parameters(), CfPage.serializer(CfMod.serializer()))

    /**
     * Single-object routes come wrapped in a data envelope, which .data unwraps.
     */
    suspend fun mod(id: Int): CfMod = get("/mods/$id", emptyList(), CfData.serializer(CfMod.serializer())).data

    /** Metadata for many ids, requested in chunks of [MAX_IDS] per POST. */
    suspend fun mods(ids: Collection<Int>): List<CfMod> {
        val out = mutableListOf<CfMod>()
        // distinct keeps first-occurrence order; 450 unique ids become chunks of 200, 200 and 50,
        // so three POSTs. Empty input sends nothing and returns an empty list. A failing chunk
        // throws and discards results already gathered.
        ids.distinct().chunked(MAX_IDS).forEach { chunk ->
            val body = buildJsonObject { put("modIds", JsonArray(chunk.map { JsonPrimitive(it) })) }.toString()
            // Results are appended exactly as each response lists them, so the output need not
            // line up index-for-index with the ids.
            out += post("/mods", body, CfData.serializer(ListSerializer(CfMod.serializer()))).data
        }
        return out
    }

    suspend fun description(id: Int): String = get("/mods/$id/description", emptyList(), CfData.serializer(String.serializer())).data

    // files
    suspend fun files(modId: Int, gameVersion: String? = null, loader: CfLoader? = null, index: Int = 0, pageSize: Int = 50): CfPage<CfFile> {
        // Filters are sent only when non-null; index and pageSize are always sent, and the loader
        // goes out as its numeric id.
        val params = buildList {
            if (gameVersion != null) add("gameVersion" to gameVersion)
            if (loader != null) add("modLoaderType" to loader.id.toString())
            add("index" to index.toString())
            add("pageSize" to pageSize.toString())
        }
        return get("/mods/$modId/files", params, CfPage.serializer(CfFile.serializer()))
    }

    suspend fun changelog(modId: Int, fileId: Int): String =
        get("/mods/$modId/files/$fileId/changelog", emptyList(), CfData.serializer(String.serializer())).data

    suspend fun file(modId: Int, fileId: Int): CfFile =
        get("/mods/$modId/files/$fileId", emptyList(), CfData.serializer(CfFile.serializer())).data

    /**
     * Same dedupe-and-chunk scheme as mods, posting fileIds to /mods/files.
     */
    suspend fun filesByIds(ids: Collection<Int>): List<CfFile> {
        val out = mutableListOf<CfFile>()
        ids.distinct().chunked(MAX_IDS).forEach { chunk ->
            val body = buildJsonObject { put("fileIds", JsonArray(chunk.map { JsonPrimitive(it) })) }.toString()
            out += post("/mods/files", body, CfData.serializer(ListSerializer(CfFile.serializer()))).data
        }
        return out
    }

    // fingerprints
    suspend fun fingerprints(fingerprints: Collection<Long>): List<CfFingerprintMatch> {
        val out = mutableListOf<CfFingerprintMatch>()
        fingerprints.distinct().chunked(MAX_IDS).forEach { chunk ->
            val body = buildJsonObject { put("fingerprints", JsonArray(chunk.map { JsonPrimitive(it) })) }.toString()
            // Only exactMatches is kept from each chunk's result; the rest of CfFingerprintResult
            // is dropped.
            out += post("/fingerprints/432", body, CfData.serializer(CfFingerprintResult.serializer())).data.exactMatches
        }
        return out
    }

    // categories / versions — cached for the session
    /** Tags selectable under a class; entries that are classes themselves are dropped. */
    suspend fun categories(cls: CfClass): List<CfCategory> = tagMutex.withLock {
        // withLock is inline, so this non-local return still releases the mutex.
        categoriesCache[cls.id]?.let { return it }
        val all = get("/categories", listOf("classId" to cls.id.toString()), CfData.serializer(ListSerializer(CfCategory.serializer()))).data
        // isClass != true keeps entries where it is false or null; only an explicit true is
        // dropped, and the cache stores the filtered list.
        all.filter { it.isClass != true }.also { categoriesCache[cls.id] = it }
    }

    /** World browse — class fixed to Worlds ([WORLDS_CLASS]). */
    suspend fun searchWorlds(text: String, gameVersion: String?, categoryId: Int?, sort: CfSort, index: Int, pageSize: Int = 20): CfPage<CfMod> {
        val params = buildList {
            add("classId" to WORLDS_CLASS.toString())
            // Blank text omits the filter entirely; otherwise the trimmed text is capped at 100
            // characters.
            if (text.isNotBlank()) add("searchFilter" to text.trim().take(100))
            if (gameVersion != null) add("gameVersion" to gameVersion)
            if (categoryId != null) add("categoryId" to categoryId.toString())
            // The sort supplies both a numeric field and an order string.
            add("sortField" to sort.field.toString())
            add("sortOrder" to sort.order)
            add("index" to index.toString())
            add("pageSize" to pageSize.toString())
        }
        return get("/mods/search", params, CfPage.serializer(CfMod.serializer()))
    }

    /** Worlds tags — same filtering as [categories], cached under [WORLDS_CLASS]. */
    suspend fun worldCategories(): List<CfCategory> = tagMutex.withLock {
        categoriesCache[WORLDS_CLASS]?.let { return it }
        val all = get("/categories", listOf("classId" to WORLDS_CLASS.toString()), CfData.serializer(ListSerializer(CfCategory.serializer()))).data
        all.filter { it.isClass != true }.also { categoriesCache[WORLDS_CLASS] = it }
    }

    suspend fun minecraftVersions(): List<String> = tagMutex.withLock {
        // Blank version strings are removed before the list is cached.
        versionsCache?.let { return it }
        get("/minecraft/version", emptyList(), CfData.serializer(ListSerializer(CfMinecraftVersion.serializer()))).data
            .map { it.versionString }.filter { it.isNotBlank() }.also { versionsCache = it }
    }

    // transport ─────────────────────────────────────────────────────────────

    private suspend fun <T> get(path: String, params: List<Pair<String, String>>, serializer: KSerializer<T>): T {
        // Each pair is appended as an encoded query parameter in list order; repeated keys are
        // kept rather than merged.
        val url = URLBuilder("$root$path").apply { params.forEach { (k, v) -> parameters.append(k, v) } }.buildString()
        // GETs go through getWithRetry, while post calls http.post directly.
        return decode(serializer) { http.getWithRetry(url) }
    }

    private suspend fun <T> post(path: String, body: String, serializer: KSerializer<T>): T = decode(serializer) {
        http.post("$root$path") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    private suspend fun <T> decode(serializer: KSerializer<T>, send: suspend () -> HttpResponse): T {
        val response = try {
            send()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Status 0 marks that no response arrived.
            throw CurseForgeException("unreachable", 0, UiText.of(CurseForgeApiStrings.unreachable, e.message ?: e.toString()), e)
        }
        // The body is read before the status check so errorFor can parse it.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw errorFor(response.status.value, body, response.headers["Retry-After"])
        }
        return try {
            // Any decode failure becomes bad_response carrying the real status and at most 160
            // characters of the parser message.
            launcherJson.decodeFromString(serializer, body)
        } catch (e: Exception) {
            throw CurseForgeException("bad_response", response.status.value, UiText.of(CurseForgeApiStrings.badResponse, e.message?.take(160) ?: ""), e)
        }
    }

    /**
     * Mirrors an error envelope shaped as {"error":{"code","message"}}; defaults let either field
     * be missing.
     */
    @Serializable
    private data class ErrorBody(val error: ErrorDetail? = null)

    @Serializable
    private data class ErrorDetail(val code: String = "", val message: String = "")

    companion object {
        const val MAX_IDS = 200
        const val WORLDS_CLASS = 17

        /** Maps an error response to a localized exception; Retry-After is read as seconds. */
        fun errorFor(status: Int, body: String, retryAfter: String?): CurseForgeException {
            // Any parse failure, such as an HTML or empty body, yields a null detail rather than
            // throwing.
            val code = try {
                launcherJson.decodeFromString<ErrorBody>(body).error
            } catch (_: Throwable) {
                null
            }
            // A missing or blank code falls back to the status, so a 502 with an unparseable body
            // yields "http_502".
            val wireCode = code?.code?.takeIf { it.isNotBlank() } ?: "http_$status"
            // Order decides overlaps: a 404 whose code is rate_limited shows the rate-limit text.
            // Retry-After "7200" clamps to 3600, "0" to 1, and a non-numeric value such as an HTTP
            // date falls back to 60.
            val text = when {
                wireCode == "curseforge_not_configured" -> UiText.of(CurseForgeApiStrings.unavailableTitle)
                wireCode == "rate_limited" || status == 429 -> {
                    val seconds = retryAfter?.toLongOrNull()?.coerceIn(1L, 3600L) ?: 60L
                    UiText.of(CurseForgeApiStrings.rateLimited, seconds)
                }
                wireCode == "curseforge_busy" -> UiText.of(CurseForgeApiStrings.busy)
                wireCode == "curseforge_not_found" || status == 404 -> UiText.of(CurseForgeApiStrings.notFound)
                else -> UiText.of(
                    CurseForgeApiStrings.upstreamError,
                    status,
                    code?.message?.takeIf { it.isNotBlank() } ?: body.take(160).ifBlank { "HTTP $status" },
                )
            }
            // The returned exception carries the wire code and status but no cause.
            return CurseForgeException(wireCode, status, text)
        }
    }
}
