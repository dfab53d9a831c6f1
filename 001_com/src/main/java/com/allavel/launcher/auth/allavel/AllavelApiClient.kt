package com.allavel.launcher.auth.allavel

import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.friends.PresencePack
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HTTP client for the parts of the Allavel API the launcher uses (PKCE token lifecycle, /v1/me,
 * presence heartbeat). Responses are checked through [AllavelHttp]. [device] supplies optional
 * device metadata for the token requests.
 */
class AllavelApiClient(
    private val http: HttpClient,
    val baseUrl: String,
    private val device: () -> JsonObject? = { null },
) {
    /**
     * GET /v1/auth/config: the public, unauthenticated configuration handshake.
     */
    suspend fun authConfig(): AllavelAuthConfig {
        val res = http.getWithRetry("$baseUrl/v1/auth/config")
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString(AllavelAuthConfig.Companion.serializer(), res.bodyAsText())
    }

    /**
     * POST /v1/auth/token (authorization_code grant). [redirectUri] must match the one used
     * at /authorize. Includes the device info when it is available.
     */
    suspend fun exchangeCode(code: String, verifier: String, redirectUri: String): AllavelTokens {
        val body = buildJsonObject {
            put("code", code)
            put("code_verifier", verifier)
            put("redirect_uri", redirectUri)
            putDevice(this)
        }
        // postJson has no retry wrapper, unlike the GETs, so each token request is sent once.
        val res = postJson("$baseUrl/v1/auth/token", body)
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString(AllavelTokens.Companion.serializer(), res.bodyAsText())
    }

    /**
     * POST /v1/auth/refresh (refresh_token grant). Carries the refresh token + device info; no
     * bearer access token is sent.
     */
    suspend fun refresh(refreshToken: String): AllavelTokens {
        val body = buildJsonObject {
            put("refresh_token", refreshToken)
            putDevice(this)
        }
        val res = postJson("$baseUrl/v1/auth/refresh", body)
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString(AllavelTokens.Companion.serializer(), res.bodyAsText())
    }

    /**
     * Adds the device metadata only if it can be produced; any failure while building it is
     * swallowed, since the metadata is optional.
     */
    private fun putDevice(builder: JsonObjectBuilder) {
        // Both an exception and a null from device() leave the "device" key out entirely rather
        // than sending a JSON null.
        val dev = runCatching { device() }.getOrNull() ?: return
        builder.put("device", dev)
    }

    /**
     * POST /v1/auth/revoke. There is no body to parse; the response is only checked.
     */
    suspend fun revoke(token: String) {
        val body = buildJsonObject { put("token", token) }
        val res = postJson("$baseUrl/v1/auth/revoke", body)
        AllavelHttp.ok(res)
    }

    /** GET /v1/me with `Authorization: Bearer <accessToken>`. */
    suspend fun me(accessToken: String): AllavelUser {
        val res = http.getWithRetry("$baseUrl/v1/me") { bearerAuth(accessToken) }
        AllavelHttp.ok(res)
        return launcherJson.decodeFromString(AllavelUser.Companion.serializer(), res.bodyAsText())
    }

    /**
     * POST /v1/presence/heartbeat: presence signal. [activity] is an optional short phrase or null,
     * and [game] adds the version/loader block and joined server host.
     *
     * When [game] also carries join-context (instance, hosting flag or pack), the first attempt sends
     * it, and only if the server answers 400 is a single retry sent with the legacy body (no
     * "instance"/"hosting"/"pack" keys).
     */
    suspend fun heartbeat(
        accessToken: String,
        status: String,
        activity: String?,
        game: PresenceGame? = null,
    ) {
        val res = postJson("$baseUrl/v1/presence/heartbeat", heartbeatBody(status, activity, game)) {
            bearerAuth(accessToken)
        }
        // Retry only on a 400 and only when join-context keys were actually sent. Otherwise the
        // legacy body would be identical, so a retry would repeat the same request. Other failures
        // fall through to the check on the first response.
        if (res.status.value == 400 && game != null && (game.instance != null || game.hosting || game.pack != null)) {
            val fallback = postJson("$baseUrl/v1/presence/heartbeat", heartbeatBody(status, activity, game, legacy = true)) {
                bearerAuth(accessToken)
            }
            // The first 400 is discarded, and only the fallback response decides success or
            // failure.
            AllavelHttp.ok(fallback)
            return
        }
        AllavelHttp.ok(res)
    }

    internal fun heartbeatBody(status: String, activity: String?, game: PresenceGame?, legacy: Boolean = false): JsonObject =
        buildJsonObject {
            put("status", status)
            // A null activity omits the key instead of sending null.
            activity?.let { put("activity", it) }
            put("client", "launcher")
            game?.let { g ->
                put("game", buildJsonObject {
                    put("mc_version", g.mcVersion)
                    put("loader", g.loader)
                })
                g.server?.let { put("server", it) }
                // The legacy body leaves out the join-context keys.
                if (!legacy) {
                    g.instance?.let { put("instance", it) }
                    // hosting is sent only when true. With hosting false and no instance or pack,
                    // the full body and the legacy body are the same.
                    if (g.hosting) put("hosting", true)
                    g.pack?.let { p: PresencePack ->
                        put("pack", buildJsonObject {
                            put("kind", p.kind)
                            put("id", p.id)
                            // A pack without a version sends only kind and id.
                            p.version?.let { put("version", it) }
                        })
                    }
                }
            }
        }

    /** Posts [body] as a JSON string with the JSON content type, then applies [block]. */
    private suspend fun postJson(url: String, body: JsonObject, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse =
        http.post(url) {
            contentType(ContentType.Application.Json)
            // The body is sent as already-serialized JSON text.
            setBody(body.toString())
            // The caller's block runs after the content type and body are set, so it can add auth
            // headers or override them.
            block()
        }
}
