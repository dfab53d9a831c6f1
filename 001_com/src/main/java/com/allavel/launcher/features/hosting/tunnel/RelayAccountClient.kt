package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.hosting.tunnel.RelayAccountException.Kind
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for the relay account API. Every request carries an access token (`Authorization: Bearer`)
 * obtained from [accessToken]; its argument asks for a force-refreshed token, which is used once to
 * recover a request the relay rejected with 401. Nothing is cached here.
 */
class RelayAccountClient(
    private val http: HttpClient,
    baseUrl: String = defaultBaseUrl(),
    private val accessToken: suspend (Boolean) -> String,
) {
    val baseUrl: String = baseUrl.trim().trimEnd('/')

    /**
     * Requests a tunnel grant: `POST /api/v1/launcher/tunnels`. [displayName] is cut to 64 characters
     * and [name] is only sent when it is not blank.
     */
    suspend fun requestTunnel(
        serverId: String,
        displayName: String,
        name: String?,
        region: String = "auto",
    ): RelayTunnelGrant {
        val body = buildJsonObject {
            put("server_id", serverId)
            put("display_name", displayName.take(64))
            if (!name.isNullOrBlank()) put("name", name)
            put("region", region)
            put("pinning", true)
        }.toString()
        val text = call {
            http.post("$baseUrl/api/v1/launcher/tunnels") {
                bearerAuth(it)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        return parseGrant(text)
    }

    /** The effective plan code from `GET /api/v1/me` (falling back to `plan`), or null when the
     * answer is unreadable or carries no non-blank plan. */
    suspend fun effectivePlan(): String? {
        val text = call { http.get("$baseUrl/api/v1/me") { bearerAuth(it) } }
        // Unparseable JSON yields null, but a non-success status has already thrown inside call.
        val me = runCatching { launcherJson.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return null
        return (me["effective_plan"] ?: me["plan"])?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /** Sends an authenticated request with the given HTTP [method] to [path] on the relay, with an
     * optional JSON [body], and returns the response text. */
    suspend fun send(
        method: String,
        path: String,
        body: String? = null,
    ): String = call {
        http.request(baseUrl + path) {
            this.method = HttpMethod.parse(method)
            bearerAuth(it)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    /** Runs one authenticated request, retrying once with a force-refreshed token when the relay
     * answers 401. Any non-success status throws the [RelayAccountException] built by [classify]. */
    private suspend fun call(request: suspend (String) -> HttpResponse): String {
        var response = send(request, forceRefresh = false)
        // Only one retry is made. A second 401 falls through to classify, which without
        // `anonymous` maps it to SIGN_IN_AGAIN unless the code names a device or clock problem.
        if (response.status.value == 401) {
            response = send(request, forceRefresh = true)
        }
        val text = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Reading the body failed: report it as unreachable with the status that was received.
            throw RelayAccountException(
                Kind.UNREACHABLE,
                response.status.value,
                "network",
                e.message ?: "read failed",
                cause = e,
            )
        }
        // The body is read before the status check so that an error response's JSON can feed
        // classify.
        if (response.status.isSuccess()) return text
        throw classify(response.status.value, text)
    }

    private suspend fun send(
        request: suspend (String) -> HttpResponse,
        forceRefresh: Boolean,
    ): HttpResponse {
        val token = try {
            accessToken(forceRefresh)
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserFacingException) {
            // 401 is reported even though no relay request was sent, so callers see it like a
            // relay sign-in rejection.
            throw RelayAccountException(Kind.SIGN_IN_AGAIN, 401, "signed_out", "Not signed in to Skyforge", e) // signed out → re-auth
        } catch (e: AllavelApiException) {
            // A 400/401 from the token refresh means the session is gone; anything else is an API failure.
            val kind = if (e.status in 400..401) Kind.SIGN_IN_AGAIN else Kind.UNREACHABLE
            throw RelayAccountException(kind, e.status, e.code, "Skyforge sign-in refresh failed", cause = e)
        } catch (e: IOException) {
            // Status 0 marks a failure where no HTTP status was received.
            throw RelayAccountException(Kind.UNREACHABLE, 0, "network", "Skyforge sign-in refresh failed: ${e.message}", cause = e)
        }
        return try {
            request(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // A null or blank message falls back to the exception's class name, so the error text
            // is never empty.
            val message = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            throw RelayAccountException(Kind.UNREACHABLE, 0, "network", message, cause = e)
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://relay.skyforge.example"
        const val BASE_URL_PROPERTY = "allavel.relay.baseUrl"
        const val MANAGE_URL = "https://relay.skyforge.example"

        /**
         * The token must be exactly 64 hex digits, in either letter case.
         */
        private val TOKEN = Regex("^[0-9a-fA-F]{64}$")

        /** The relay base URL: the [BASE_URL_PROPERTY] system property when set and not blank,
         * otherwise [DEFAULT_BASE_URL]. */
        fun defaultBaseUrl(): String =
            System.getProperty(BASE_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
                ?: DEFAULT_BASE_URL

        /** Decodes a tunnel grant and checks that it has a 64-hex token, a parseable relay address
         * and a non-blank tunnel id. */
        fun parseGrant(text: String): RelayTunnelGrant {
            val grant = try {
                launcherJson.decodeFromString(RelayTunnelGrant.serializer(), text)
            } catch (e: Exception) {
                throw RelayAccountException(Kind.REJECTED, 200, "bad_response", "Unreadable answer from Skyforge Relay", cause = e)
            }
            // The address counts as invalid exactly when parseAddress throws.
            val relayAddressValid = runCatching { TunnelClient.parseAddress(grant.relay) }.isSuccess
            if (!TOKEN.matches(grant.token) || !relayAddressValid || grant.tunnelId.isBlank()) {
                throw RelayAccountException(Kind.REJECTED, 200, "bad_response", "Skyforge Relay sent an incomplete tunnel")
            }
            return grant
        }

        /** Maps the relay's structured errors to presentation states.
         *  With [anonymous], a 401 is a rejection rather than a session to renew. */
        fun classify(status: Int, body: String, anonymous: Boolean = false): RelayAccountException {
            // A non-JSON body or one without an "error" object gives null here. For example, a 404
            // with an HTML page yields code "http_404", message "HTTP 404" and kind REJECTED.
            val error = runCatching { launcherJson.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
            val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_$status"
            val message = error?.get("message")?.jsonPrimitive?.contentOrNull ?: "HTTP $status"
            val kind = when {
                status == 401 && code == "unknown_device" -> Kind.UNKNOWN_DEVICE
                status == 401 && code == "stale_timestamp" -> Kind.CLOCK
                status == 401 && anonymous -> Kind.REJECTED
                status == 401 -> Kind.SIGN_IN_AGAIN // missing / expired-token
                status == 403 && code == "account_suspended" -> Kind.SUSPENDED
                status == 403 && code == "device_banned" -> Kind.DEVICE_BANNED
                status == 403 && code == "anon_limit" -> Kind.ANON_LIMIT
                status == 403 && code == "plan_limit" -> Kind.PLAN_LIMIT
                status == 403 && code == "plan_required" -> Kind.PLAN_REQUIRED
                status == 400 && code == "target_not_allowed" -> Kind.TARGET_NOT_ALLOWED
                status == 409 && code == "name_taken" -> Kind.NAME_TAKEN
                // The OR lets an "upgrade_required" code win at any status not already matched
                // above. Every 401 is settled earlier, so it never applies to a 401, but it does
                // apply to a 403 with an unlisted code or a 429.
                status == 426 || code == "upgrade_required" -> Kind.UPGRADE_REQUIRED
                status == 429 -> Kind.RATE_LIMITED
                // This matches "anon_disabled" at any status still unmatched, including a 5xx,
                // because it comes before the server-error rule.
                code == "anon_disabled" -> Kind.ANON_DISABLED
                status >= 500 -> Kind.UNREACHABLE
                else -> Kind.REJECTED
            }
            return RelayAccountException(kind, status, code, message)
        }
    }
}
