package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

/**
 * Wire client for the sync endpoints (`/v1/sync`). Writes are guarded by a revision check
 * (CAS via `If-Match` → 412):
 *
 *  - `PUT … If-Match: "<rev>"` for updates — `<rev>` is the revision you last *read*.
 *  - `PUT … If-None-Match: *` for the first-ever write (nothing exists to match).
 *  - `412 Precondition Failed` carries the **current** item (`{"current": …}`).
 *
 * The bearer token is applied to every request by this client.
 */
class SyncClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {

    /** All items the signed-in user has synced. */
    suspend fun list(token: String): SyncListing {
        val response = http.get("$baseUrl/v1/sync") {
            bearerAuth(token)
        }
        ok(response)
        return launcherJson.decodeFromString(SyncListing.serializer(), response.bodyAsText())
    }

    /**
     * Fetch one item: the raw stored **JSON body** and its server revision (from `X-Sync-Revision`,
     * or 0 when absent or not a number). The body is returned exactly as stored.
     */
    suspend fun get(token: String, kind: SyncKind, key: String): Pair<String, Long> {
        val response = http.get(url(kind, key)) { bearerAuth(token) }
        ok(response)
        val body = response.bodyAsText()
        // A 0 here, passed back as expected to put, makes that write create-only.
        val rev = response.headers["X-Sync-Revision"]?.toLongOrNull() ?: 0L
        return body to rev
    }

    /**
     * Write [body] (a JSON object, the manifest/envelope) guarded by [expected].
     * `expected == 0` ⇒ create-only (`If-None-Match: *`); otherwise `If-Match: "<rev>"`.
     * Returns [PutResult.Ok] with the new item, or [PutResult.Conflict] on a `412`.
     */
    suspend fun put(
        token: String,
        kind: SyncKind,
        key: String,
        body: String,
        expected: Long,
        device: String,
    ): PutResult {
        val response = http.put(url(kind, key)) {
            bearerAuth(token)
            // Zero means no revision was read, so only creation is allowed. The If-Match revision
            // is quoted as an entity tag, e.g. 7 is sent as "7".
            if (expected == 0L) header(HttpHeaders.IfNoneMatch, "*")
            else header(HttpHeaders.IfMatch, "\"$expected\"")
            // An empty device name omits the header entirely.
            if (device.isNotEmpty()) header("X-Sync-Device", device)
            contentType(ContentType.Application.Json)
            setBody(body)
        }

        // Checked before ok(), which throws on any non-2xx status; this keeps a revision conflict
        // a result instead of an exception.
        if (response.status.value == 412) {
            // The endpoint attaches the *current* item; a missing or unreadable one yields null.
            val current = runCatching {
                launcherJson.parseToJsonElement(response.bodyAsText()).jsonObject["current"]
            }.getOrNull()?.takeIf { it !is JsonNull }?.let {
                launcherJson.decodeFromJsonElement(SyncItem.serializer(), it)
            }
            return PutResult.Conflict(current)
        }
        ok(response)
        val item = launcherJson.decodeFromString(SyncItem.serializer(), response.bodyAsText())
        return PutResult.Ok(item)
    }

    private fun url(kind: SyncKind, key: String): String {
        // Rejects the key before any request is sent, throwing IllegalArgumentException.
        require(SyncManifests.KEY.matches(key)) { "Bad sync key: $key" }
        return "$baseUrl/v1/sync/${kind.id}/$key"
    }

    private suspend fun ok(response: HttpResponse) {
        // Every non-2xx status becomes an AllavelApiException.
        if (!response.status.isSuccess()) throw AllavelApiException.from(response)
    }
}
