package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText

/**
 * The internal constructor means only code in this module can supply the HttpClient.
 */
class SharedInstancesClient internal constructor(
    private val http: HttpClient
) {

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

    /** What our session can do in the shared instance. */
    suspend fun membership(token: String, code: String): SharedMembership {
        val response = http.get(url("/${c(code)}/members/me")) {
            bearerAuth(token)
        }
        AllavelHttp.ok(response)
        return launcherJson.decodeFromString(SharedMembership.serializer(), response.bodyAsText())
    }

}
