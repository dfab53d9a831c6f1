package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SharedInstancesClient {

    private val http = HttpClient {
        install(ContentNegotiation) { json(launcherJson) }
    }

    /** Sets or clears (null) the version members must run. */
    suspend fun setRequiredVersion(token: String, code: String, version: Int?): SharedSummary {
        val resp = http.patch(url("/${c(code)}")) {
            AllavelHttp.json(this, token, buildJsonObject {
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
            AllavelHttp.json(this, token, buildJsonObject {
                put("access", access)
                accessFriends(access, friends, allFriends)
            })
        }
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

}
