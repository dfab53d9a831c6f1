package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.auth.allavel.AllavelStrings
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.CloudTokens
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Exchanges the signed-in account's Clerk token for a panel key
 * (`POST /api/launcher/v1/auth/exchange`) and stores it per account.
 * It is also the launcher's [CloudTokens].
 */
class PanelAuth(
    private val http: HttpClient,
    /** The gateway origin (no trailing slash). */
    val baseUrl: String,
    private val secrets: SecretStore,
    /** Fetches the Clerk OAuth token; `forceRefresh` asks Clerk for a fresh one. */
    private val clerkToken: suspend (forceRefresh: Boolean) -> String,
    /** The signed-in account id, or null when signed out. */
    private val signedInUser: () -> String?,
    /** Reports the device name / platform / version for the gateway. */
    private val device: () -> PanelDevice,
) : CloudTokens {

    private val log: Logger = LoggerFactory.getLogger(PanelAuth::class.java)

    /**
     * Serializes token and logout so parallel callers don't each run an exchange. This Mutex is
     * not reentrant, so code holding it must never call token or logout.
     */
    private val mutex = Mutex()

    /**
     * A stored value that no longer decodes counts as no key.
     */
    private fun stored(): PanelKey? =
        secrets.get(KEY)?.let { runCatching { launcherJson.decodeFromString(PanelKey.serializer(), it) }.getOrNull() }

    val hasKey: Boolean
        get() = signedInUser()?.let { stored()?.userId == it } == true

    /** Drops the stored key. */
    fun forget() {
        secrets.delete(KEY)
    }

    /**
     * The current key for the signed-in account, exchanging one if needed.
     * `forceRefresh` exchanges again even when a key is stored.
     */
    override suspend fun token(forceRefresh: Boolean): String = mutex.withLock {
        // Signing out drops the stored key, so the next account never starts from it.
        val user = signedInUser() ?: run {
            forget()
            throw UserFacingException(UiText.of(AllavelStrings.signedOut))
        }
        // Dropping the key first makes the stored() check below miss and forces an exchange.
        if (forceRefresh) forget()
        val saved = stored()
        // A stored key is reused only if it belongs to the current account and is non-blank; a key
        // left by another account is replaced by a new exchange.
        if (saved != null && saved.userId == user && saved.token.isNotBlank()) saved.token
        else exchange(user)
    }

    /**
     * Best-effort: caches a key for the signed-in account ahead of use.
     * Failures are logged and swallowed; cancellation propagates.
     */
    suspend fun prepare() {
        runCatching { token(forceRefresh = false) }.onFailure { e ->
            if (e is CancellationException) throw e
            // Only the error code or exception class is logged, never the message.
            val code = (e as? CloudApiException)?.code ?: e::class.java.simpleName
            log.warn("Panel key exchange failed: {}", code)
        }
    }

    /** Exchanges the provider token for a key, retrying once with a fresh token on 401. */
    private suspend fun exchange(user: String): String {
        var refreshed = false
        while (true) {
            // Read on every pass, so a retry sends the current device details.
            val device = device()
            val resp = http.post("$baseUrl/api/launcher/v1/auth/exchange") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("clerk_oauth_token", clerkToken(refreshed))
                        // Capped at 64 characters; app_version below is capped at 32.
                        put("device_name", device.name.take(64))
                        put("platform", device.platform)
                        put("app_version", device.appVersion.take(32))
                    }.toString(),
                )
            }
            val body = resp.bodyAsText()
            // The first 401 retries once, with clerkToken asked for a fresh token; a second 401
            // falls through and is thrown as a PanelSignInException.
            if (resp.status.value == 401 && !refreshed) {
                refreshed = true
                continue
            }
            if (resp.status.value !in 200..299) {
                val err = CloudClient.errorOf(resp.status.value, body, resp.headers["Retry-After"])
                log.warn("Panel key exchange refused: HTTP {} {}", err.status, err.code)
                throw PanelSignInException(err)
            }
            val key = parseExchange(body, user)
                ?: throw CloudApiException(resp.status.value, "E_BAD_JSON", "The panel sent no key")
            secrets.put(KEY, launcherJson.encodeToString(PanelKey.serializer(), key))
            log.info("Allavel Cloud panel key ready (key {})", key.tokenId ?: "?")
            return key.token
        }
    }

    /** Best-effort: forgets the stored key and asks the server to invalidate it. */
    suspend fun logout() {
        mutex.withLock {
            val saved = stored() ?: return
            // The local key is dropped before the server call, so a failed logout request still
            // leaves no key stored.
            forget()
            runCatching { http.post("$baseUrl/api/launcher/v1/auth/logout") { bearerAuth(saved.token) } }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    log.warn("Panel logout failed: {}", e::class.java.simpleName)
                }
        }
    }

    companion object {
        const val KEY = "cloud.panel.key"

        /**
         * Reads the key from `data` or, failing that, the top level; extra keys are ignored.
         * A blank or oversized token is refused rather than stored.
         */
        internal fun parseExchange(text: String, userId: String): PanelKey? {
            val root = runCatching { launcherJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
            // If `data` is missing or not an object, the top-level object is read instead.
            val data = root["data"] as? JsonObject ?: root
            val token = (data["token"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.isNotBlank() && it.length <= 512 } ?: return null
            return PanelKey(userId, token, (data["token_id"] as? JsonPrimitive)?.contentOrNull)
        }
    }
}
