package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The token is passed on every call, so this client keeps no session state.
 */
class SharedInstancesClient(
    private val http: HttpClient,
) {
    /** Beta opt-in/out. */
    suspend fun setBeta(token: String, code: String, beta: Boolean) {
        val r = http.put(url("/" + c(code) + "/members/me/beta")) {
            AllavelHttp.json(this, token, buildJsonObject { put("beta", beta) })
        }
        AllavelHttp.ok(r)
    }

    /** 1..5 or null. */
    suspend fun setRating(token: String, code: String, stars: Int?) {
        // Out-of-range stars fail with IllegalArgumentException before any request is sent.
        require(stars == null || stars in 1..5)
        val r = http.put(url("/" + c(code) + "/members/me/rating")) {
            AllavelHttp.json(this, token, buildJsonObject {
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
            AllavelHttp.json(this, token, buildJsonObject {
                put("version", version)
                put("crashed", crashed)
            })
        }
        AllavelHttp.ok(r)
    }

}
