package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Client for the shared-instances server. */
class SharedInstancesClient(private val http: HttpClient) {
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
            AllavelHttp.json(this, token, body)
        }
        AllavelHttp.ok(res)
        val obj = launcherJson.decodeFromString<JsonObject>(res.bodyAsText())
        // A reply without a "missing" key is read as nothing missing and gives an empty list. Each
        // element's primitive content is returned as a hash.
        return obj["missing"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    }
}
