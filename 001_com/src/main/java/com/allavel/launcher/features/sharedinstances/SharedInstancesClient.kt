package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.auth.allavel.AllavelHttp.json
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * HTTP client for the shared-instances backend. Each call is authenticated with the given token.
 * A failed download whose cause is an HTTP status surfaces as [AllavelApiException].
 */
class SharedInstancesClient(
    private val http: HttpClient,
    private val downloader: Downloader = Downloader(http, concurrency = { 1 }),
    // Resolved on every call.
    private val baseUrl: () -> String,
) {
    /**
     * An empty path addresses the collection itself, as create uses; a changed base URL applies
     * from the next request on.
     */
    private fun url(path: String) = "${baseUrl()}/v1/shared-instances$path"

    // Rejects anything that is not a valid share code before it goes into a URL.
    private fun c(code: String): String = code.also {
        require(CODE.matches(it)) { "Not a share code: $it" }
    }

    suspend fun create(token: String, name: String, icon: String?, access: String, friends: List<String>?, allFriends: Boolean): SharedSummary {
        val response = http.post(url("")) {
            json(token, buildJsonObject {
                put("name", name)
                if (icon != null) put("icon", icon)
                put("access", access)
                accessFriends(access, friends, allFriends)
            })
        }
        // The status is checked before the body is decoded.
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(response.bodyAsText())
    }

    suspend fun summary(token: String?, code: String): SharedSummary {
        val response = http.get(url("/${c(code)}")) {
            // Without a token the request is sent with no Authorization header.
            if (token != null) bearerAuth(token)
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(response.bodyAsText())
    }

    /**
     * The PATCH body carries only the name field, and the response body is decoded as a
     * SharedSummary.
     */
    suspend fun rename(token: String, code: String, name: String): SharedSummary {
        val resp = http.patch(url("/" + c(code))) {
            json(token, buildJsonObject { put("name", name) })
        }
        // The response status is checked here, before the body is read as a SharedSummary.
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

    /** Updates the shared instance's server link; a null link is sent as JSON null. */
    suspend fun setServerLink(token: String, code: String, serverLink: String?): SharedSummary {
        val resp = http.patch(url("/" + c(code))) {
            json(token, buildJsonObject {
                // The key is always written, holding JSON null when no link is given, so the body
                // never omits server_link.
                put("server_link", if (serverLink != null) JsonPrimitive(serverLink) else JsonNull)
            })
        }
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

    /** Sets or clears (null) the version members must run. */
    suspend fun setRequiredVersion(token: String, code: String, version: Int?): SharedSummary {
        val resp = http.patch(url("/${c(code)}")) {
            json(token, buildJsonObject {
                // A null version is written as an explicit JSON null rather than left out, so the
                // request always carries the key and can clear the requirement.
                put("required_version", version?.let { JsonPrimitive(it) } ?: JsonNull)
            })
        }
        // The response status is checked before the body is decoded as a SharedSummary.
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

    /**
     * Sends the access mode with PUT, along with the friend options passed through accessFriends.
     */
    suspend fun setAccess(
        token: String, code: String, access: String,
        friends: List<String>? = null, allFriends: Boolean = false,
    ): SharedSummary {
        val resp = http.put(url("/${c(code)}/access")) {
            json(token, buildJsonObject {
                put("access", access)
                accessFriends(access, friends, allFriends)
            })
        }
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

    suspend fun revoke(token: String, code: String) {
        val res = http.delete(url("/${c(code)}")) { bearerAuth(token) }
        AllavelHttp.ok(res)
    }

    // ---- blobs ----

    /** Returns the hashes among [sha256s] that the server reports as missing for this share. */
    suspend fun missingBlobs(token: String, code: String, sha256s: Collection<String>): List<String> {
        // With no hashes to ask about, no request is made.
        if (sha256s.isEmpty()) return emptyList()
        val body = buildJsonObject {
            // Duplicate hashes are dropped, so each one is sent only once.
            put("sha256", JsonArray((sha256s.distinct().map { JsonPrimitive(it) })))
        }
        val res = http.post(url("/${c(code)}/blobs/missing")) {
            json(token, body)
        }
        AllavelHttp.ok(res)
        val obj = launcherJson.decodeFromString<JsonObject>(res.bodyAsText())
        // A reply without a "missing" key is read as nothing missing and gives an empty list. Each
        // element's primitive content is returned as a hash.
        return obj["missing"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    }

    /**
     * Upload one blob from [file] with an authenticated `PUT`, streaming the body from disk with the file's own size as its length.
     * A file larger than [CAP_BYTES] is refused with [SharedHashMismatchException].
     */
    @Suppress("ThrowsCount")
    suspend fun uploadBlob(token: String, code: String, sha256: String, file: Path) {
        // The hash goes straight into the route path, so anything else fails with
        // IllegalArgumentException before the file is touched.
        require(HEX64.matches(sha256))
        val declaredSize = uploadBlobSize(file)
        if (declaredSize > CAP_BYTES) throw SharedHashMismatchException(file.fileName.toString())
        AllavelHttp.ok(
            http.put(url("/${c(code)}/blobs/$sha256")) {
                bearerAuth(token)
                // The body is read lazily from disk rather than buffered in memory. The length
                // comes from the size read before the cap check, so the header and the check use
                // the same figure.
                setBody(SharedInstancesClientUploadBlobContent(declaredSize, file))
                timeout { configureUploadTimeout() }
            },
        )
    }

    /**
     * Download one blob to [target] through the shared [Downloader], verified against all three of its checksums. An entry with an
     * invalid sha256, an out-of-range size or a missing checksum is refused with [SharedHashMismatchException] before any network.
     */
    @Suppress("ThrowsCount")
    suspend fun downloadBlob(token: String, code: String, file: SharedFile, target: Path) {
        val sha256 = file.sha256
        if (sha256 == null || !HEX64.matches(sha256)) {
            throw SharedHashMismatchException(file.path)
        }
        val size = file.size
        // Zero-byte blobs pass; the upper bound is inclusive, so exactly CAP_BYTES is allowed.
        if (size !in 0L..CAP_BYTES) {
            throw SharedHashMismatchException(file.path)
        }
        val checksums =
            listOfNotNull(
                Checksum.sha1(file.sha1),
                Checksum.sha256(sha256),
                Checksum.sha512(file.sha512),
            )
        // listOfNotNull drops any checksum that came back null, so fewer than three means one was
        // absent and the download is refused.
        if (checksums.size != 3) {
            throw SharedHashMismatchException(file.path)
        }
        try {
            downloader.download(
                DownloadRequest(
                    url = url("/${c(code)}/blobs/$sha256"),
                    target = target,
                    checksums = checksums,
                    size = file.size,
                    headers = mapOf(HttpHeaders.Authorization to "Bearer $token"),
                ),
            )
        } catch (e: DownloadException) {
            // Only two causes are translated: an HTTP status becomes the parsed API error and a
            // checksum failure becomes a hash mismatch for this path; any other cause rethrows the
            // original DownloadException.
            when (val cause = e.cause) {
                is HttpStatusException -> throw AllavelApiException.parse(cause.status, cause.body)
                is ChecksumMismatchException -> throw SharedHashMismatchException(file.path)
                else -> throw e
            }
        }
    }

    // ---- versions ----

    /**
     * Publishes a new version of the instance [code].
     * [changelog] is only sent when it is not blank.
     * [channel] = "beta" for a beta version; default "stable".
     */
    suspend fun publish(
        token: String,
        code: String,
        manifest: SharedManifest,
        changelog: String,
        channel: String = "stable",
    ): SharedVersionSummary {
        val response = http.post(url("/${c(code)}/versions")) {
            json(
                token,
                buildJsonObject {
                    // A whitespace-only changelog counts as blank, so the field is omitted;
                    // otherwise it is sent trimmed.
                    if (changelog.isNotBlank()) put("changelog", changelog.trim())
                    put("manifest", encodeManifest(manifest))
                    // The channel is only sent for a beta version.
                    if (channel == "beta") put("channel", "beta")
                },
            )
            // This timeout applies only to publishing; the version lookup keeps the client's
            // default.
            timeout { publishTimeout() }
        }
        return AllavelHttp.decode<SharedVersionSummary>(response)
    }

    /** Fetches one version by its number. */
    suspend fun version(token: String, code: String, version: Int): SharedVersion {
        // The code passes through c() before entering the path, while the Int version number is
        // inserted as is.
        val response = http.get(url("/${c(code)}/versions/$version")) {
            bearerAuth(token)
        }
        return AllavelHttp.decode<SharedVersion>(response)
    }

    suspend fun versions(token: String, code: String): List<SharedVersionSummary> {
        val res = http.get(url("/${c(code)}/versions")) { bearerAuth(token) }
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString<SharedVersions>(res.bodyAsText()).items
    }

    /** null when the server answers 304 (the `knownVersion` version is still current). */
    suspend fun latest(token: String, code: String, knownVersion: Int? = null): SharedVersion? {
        val res = http.get(url("/${c(code)}/versions/latest")) {
            bearerAuth(token)
            // The entity tag is the quoted version, e.g. knownVersion 7 sends If-None-Match: "v7".
            knownVersion?.let { header(HttpHeaders.IfNoneMatch, "\"v$it\"") }
        }
        // Handled before the generic status check so an unchanged version yields null.
        if (res.status.value == 304) return null
        AllavelHttp.ok(res)
        // A JSON null body also yields null.
        return launcherJson.decodeFromString<SharedVersion?>(res.bodyAsText())
    }

    /** Promotes [version] of the shared instance [code]. */
    suspend fun promote(token: String, code: String, version: Int): SharedVersionSummary {
        // An Int version always becomes plain decimal digits in the path, with a leading minus if
        // negative.
        val response = http.post(url("/${c(code)}/versions/$version/promote")) {
            bearerAuth(token)
        }
        // Decoding runs only after this status check returns.
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(SharedVersionSummary.serializer(), response.bodyAsText())
    }

    // ---- members ----

    /** What our session can do in the shared instance. */
    suspend fun membership(token: String, code: String): SharedMembership {
        val response = http.get(url("/${c(code)}/members/me")) {
            bearerAuth(token)
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(SharedMembership.serializer(), response.bodyAsText())
    }

    /** Beta opt-in/out. */
    suspend fun setBeta(token: String, code: String, beta: Boolean) {
        val r = http.put(url("/" + c(code) + "/members/me/beta")) {
            json(token, buildJsonObject { put("beta", beta) })
        }
        AllavelHttp.ok(r)
    }

    /** 1..5 or null. */
    suspend fun setRating(token: String, code: String, stars: Int?) {
        // Out-of-range stars fail with IllegalArgumentException before any request is sent.
        require(stars == null || stars in 1..5)
        val r = http.put(url("/" + c(code) + "/members/me/rating")) {
            json(token, buildJsonObject {
                // A null rating is sent as an explicit JSON null, so the "stars" key is always
                // present. The cast lets the elvis fall back to JsonNull.
                put("stars", stars?.let { JsonPrimitive(it) } as JsonElement? ?: JsonNull)
            })
        }
        AllavelHttp.ok(r)
    }

    /** Crash/launch telemetry after a play. */
    suspend fun reportPlay(token: String, code: String, version: Int, crashed: Boolean) {
        val r = http.post(url("/" + c(code) + "/stats")) {
            json(token, buildJsonObject {
                put("version", version)
                put("crashed", crashed)
            })
        }
        AllavelHttp.ok(r)
    }

    /** The shared instance's analytics over the last `days` days (clamped to 1..90). */
    suspend fun analytics(token: String, code: String, days: Int): SharedAnalytics {
        // The response goes to AllavelHttp.ok before its body is read, so decoding only runs once
        // that call returns.
        val resp = http.get(url("/${c(code)}/analytics")) {
            // Out-of-range values are clamped, not rejected: 0 is sent as 1 and 365 as 90.
            bearerAuth(token); parameter("days", days.coerceIn(1, 90))
        }.also { AllavelHttp.ok(it) }
        return launcherJson.decodeFromString(resp.bodyAsText())
    }

    /** Joins the shared instance identified by `code`. */
    suspend fun join(token: String, code: String): SharedSummary {
        // join follows the same order: AllavelHttp.ok runs on the response before decoding.
        val resp = http.post(url("/${c(code)}/join")) {
            bearerAuth(token)
        }.also { AllavelHttp.ok(it) }
        return launcherJson.decodeFromString(resp.bodyAsText())
    }

    /** `DELETE /{code}/members/me` — leaves the shared instance. */
    suspend fun leave(token: String, code: String) {
        AllavelHttp.ok(http.delete(url("/${c(code)}/members/me")) { bearerAuth(token) })
    }

    /** `GET /{code}/members` — lists the members of the shared instance. */
    suspend fun members(token: String, code: String): SharedMembers {
        val response = http.get(url("/${c(code)}/members")) { bearerAuth(token) }
        // The body is only parsed after AllavelHttp.ok returns.
        AllavelHttp.ok(response)
        // JSON that does not fit SharedMembers makes decodeFromString throw.
        return launcherJson.decodeFromString(SharedMembers.serializer(), response.bodyAsText())
    }

    /** `DELETE /{code}/members/{userId}` — removes [userId] from the shared instance. */
    suspend fun removeMember(token: String, code: String, userId: String) {
        // The user id becomes a path segment, so a bad id throws before the DELETE is sent.
        if (!AllavelHttp.USER_ID.matches(userId)) throw IllegalArgumentException("Not an Allavel user id: $userId")
        AllavelHttp.ok(http.delete(url("/${c(code)}/members/$userId")) { bearerAuth(token) })
    }

    /** Writes "friends" only for friends-only access: "all", or the given ids that are valid user ids. */
    private fun JsonObjectBuilder.accessFriends(access: String, friends: List<String>?, allFriends: Boolean) {
        // Any access other than "friends" writes no "friends" key at all, whatever allFriends or
        // friends hold.
        if (access != "friends") return
        // allFriends wins over the list: the literal "all" is written and the given ids are
        // ignored.
        if (allFriends) {
            put("friends", "all")
        } else {
            // A null list counts as empty. Ids that fail AllavelHttp.USER_ID are dropped, so ["x",
            // validId] writes [validId], and an all-invalid list writes [].
            put("friends", JsonArray((friends ?: emptyList()).filter(AllavelHttp.USER_ID::matches).map { JsonPrimitive(it) }))
        }
    }

    // Publishing a large manifest can take longer than the client's default request budget.
    private fun HttpTimeoutConfig.publishTimeout() {
        requestTimeoutMillis = 300_000
    }

    // Lift the overall request timeout for a blob upload; the connect and socket timeouts still apply.
    private fun HttpTimeoutConfig.configureUploadTimeout() {
        requestTimeoutMillis = Long.MAX_VALUE
    }

    companion object {
        /**
         * Only 8 to 16 ASCII letters or digits pass, so a valid code can never carry a slash,
         * query or percent sign into the request path.
         */
        private val CODE = Regex("^[A-Za-z0-9]{8,16}$")

        /** A bare lowercase 64-hex sha256 — the only shape accepted in a route path; anything else is refused before any network. */
        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /** The largest blob size accepted, in bytes: 50 × 1024 × 1024 = 52,428,800 bytes (50 MiB), shared by upload and download. */
        private const val CAP_BYTES: Long = 52_428_800

        /** Encodes the manifest, leaving out empty folders and always writing loader_version (null when unset). */
        fun encodeManifest(m: SharedManifest): JsonObject {
            val obj = launcherJson.encodeToJsonElement(SharedManifest.serializer(), m).jsonObject
            // The "folders" key is dropped only when the list is empty; a non-empty list is kept
            // as encoded.
            val base = if (m.folders.isEmpty()) obj - "folders" else obj
            // The plus keeps every other key and adds loader_version, replacing any value already
            // encoded. The key is always present: an unset loaderVersion gives "loader_version":
            // null rather than a missing key.
            return JsonObject(base + ("loader_version" to (m.loaderVersion?.let { JsonPrimitive(it) } ?: JsonNull)))
        }
    }
}

/** A shared file whose content or size does not match what the share declares. */
class SharedHashMismatchException(val path: String) : UserFacingException(
    UiText.of(SharedInstancesStrings.badManifest, path),
)
