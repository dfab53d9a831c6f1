package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText

/**
 * Cliente HTTP de las instancias compartidas.
 */
class SharedInstancesClient(private val http: HttpClient) {

    /** Obtiene las analiticas de la instancia compartida de los ultimos `days` dias (limitado a 1..90). */
    suspend fun analytics(token: String, code: String, days: Int): SharedAnalytics {
        // The response goes to AllavelHttp.ok before its body is read, so decoding only runs once
        // that call returns.
        val resp = http.get(url("/${c(code)}/analytics")) {
            // Out-of-range values are clamped, not rejected: 0 is sent as 1 and 365 as 90.
            bearerAuth(token); parameter("days", days.coerceIn(1, 90))
        }.also { AllavelHttp.ok(it) }
        return launcherJson.decodeFromString(resp.bodyAsText())
    }

    /** Se une a la instancia compartida identificada por `code`. */
    suspend fun join(token: String, code: String): SharedSummary {
        // join follows the same order: AllavelHttp.ok runs on the response before decoding.
        val resp = http.post(url("/${c(code)}/join")) {
            bearerAuth(token)
        }.also { AllavelHttp.ok(it) }
        return launcherJson.decodeFromString(resp.bodyAsText())
    }

}
