package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.patch
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HTTP client for the shared-instances backend. Each call is authenticated with the given token.
 */
class SharedInstancesClient {

    private val http: HttpClient = HttpClient(CIO)

    /**
     * The PATCH body carries only the name field, and the response body is decoded as a
     * SharedSummary.
     */
    suspend fun rename(token: String, code: String, name: String): SharedSummary {
        val resp = http.patch(url("/" + c(code))) {
            AllavelHttp.json(this, token, buildJsonObject { put("name", name) })
        }
        // The response status is checked here, before the body is read as a SharedSummary.
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }

    /** Updates the shared instance's server link; a null link is sent as JSON null. */
    suspend fun setServerLink(token: String, code: String, serverLink: String?): SharedSummary {
        val resp = http.patch(url("/" + c(code))) {
            AllavelHttp.json(this, token, buildJsonObject {
                // The key is always written, holding JSON null when no link is given, so the body
                // never omits server_link.
                put("server_link", if (serverLink != null) JsonPrimitive(serverLink) else JsonNull)
            })
        }
        AllavelHttp.ok(resp)
        return launcherJson.decodeFromString(SharedSummary.serializer(), resp.bodyAsText())
    }
}
