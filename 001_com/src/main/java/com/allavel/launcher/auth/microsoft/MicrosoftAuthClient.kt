package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.core.Endpoints
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The Microsoft sign-in chain: MSA OAuth (device code, browser code exchange, refresh) -> Xbox Live ->
 * XSTS -> Minecraft, plus the entitlement and profile checks. An XSTS 401 carries its `XErr` code in an
 * [XstsException].
 */
class MicrosoftAuthClient(
    internal val http: HttpClient,
    private val approvedClientId: () -> String? = { null },
    private val endpoints: Endpoints = Endpoints.fromSystemProperties(),
) {

    /** The client every flow uses by default, resolved from the approved client id. */
    val app: MsaApp get() = MsaApp.resolve(approvedClientId())

    // --- OAuth2 (device_code grant) ------------------------------------------------------------

    /**
     * Step 1: starts the device flow and returns the code the user must enter at `verification_uri`.
     *
     * The approved app asks the `/consumers` authority; Mojang's own client asks live.com with the
     * `service::user.auth.xboxlive.com::MBI_SSL` scope.
     */
    suspend fun requestDeviceCode(app: MsaApp = this.app): DeviceCode {
        val response = when (app) {
            is MsaApp.Approved -> http.submitForm(
                url = "$AUTHORITY/devicecode",
                formParameters = parameters {
                    append("client_id", app.clientId)
                    append("scope", SCOPE)
                },
            )
            MsaApp.OfficialLauncher -> http.submitForm(
                url = "${endpoints.msaLogin}/oauth20_connect.srf",
                formParameters = parameters {
                    append("client_id", app.clientId)
                    append("scope", "service::user.auth.xboxlive.com::MBI_SSL")
                    append("response_type", "device_code")
                },
            )
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw oauthError(body, response.status.value)
        // This throws if a success body does not match DeviceCode.
        return launcherJson.decodeFromString(DeviceCode.serializer(), body)
    }

    /**
     * Step 2: polls the token endpoint until the user finishes signing in. Returns tokens on success.
     * Handles `authorization_pending` (keep waiting) and `slow_down` (back off), and bows out politely
     * when the user declines or the code expires.
     */
    suspend fun awaitDeviceCodeTokens(code: DeviceCode, app: MsaApp = this.app): MsaTokens {
        val started = System.currentTimeMillis()
        // The interval is in seconds and is floored at 1, so a zero or negative value still waits
        // between polls; an interval of 5 gives 5_000 ms.
        var delayMs = (code.interval.coerceAtLeast(1).toLong()) * 1000L
        while (true) {
            // expiresIn is in seconds, so 900 allows 900_000 ms from the start. The check runs
            // before each wait, so one last poll can still go out up to delayMs after the
            // deadline. The server's expired_token reply also ends the loop.
            if (System.currentTimeMillis() - started >= code.expiresIn * 1000L) {
                throw UserFacingException(UiText.of(MsaStrings.codeExpired))
            }
            // The wait comes before the request, so the first poll goes out one interval after the
            // flow starts.
            delay(delayMs)
            val response = http.submitForm(
                url = tokenUrl(app),
                formParameters = parameters {
                    append("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                    append("client_id", app.clientId)
                    append("device_code", code.deviceCode)
                },
            )
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                return launcherJson.decodeFromString(MsaTokens.serializer(), body)
            }
            // A failure body with no readable `error` field cannot be classified, so it fails at
            // once rather than polling on.
            when (errorCode(body) ?: throw oauthError(body, response.status.value)) {
                "authorization_pending" -> Unit
                "slow_down" -> delayMs += 5_000L
                "code_expired", "expired_token" -> throw UserFacingException(UiText.of(MsaStrings.codeExpired))
                "access_denied", "authorization_declined" -> throw UserFacingException(UiText.of(MsaStrings.declined))
                else -> throw oauthError(body, response.status.value)
            }
        }
    }

    /**
     * Step 1 (browser flow): exchanges the authorization `code` and its PKCE [verifier] for tokens, as
     * Mojang's own client with the `oauth20_desktop.srf` redirect.
     */
    suspend fun exchangeSisuCode(code: String, verifier: String): MsaTokens {
        val response = http.submitForm(
            url = "${endpoints.msaLogin}/oauth20_token.srf",
            formParameters = parameters {
                // This always uses the official launcher's client id, whatever app this client
                // resolves to.
                append("client_id", MsaApp.OfficialLauncher.clientId)
                append("code", code)
                append("code_verifier", verifier)
                append("grant_type", "authorization_code")
                append("redirect_uri", "https://login.live.com/oauth20_desktop.srf")
                append("scope", "service::user.auth.xboxlive.com::MBI_SSL")
            },
        )
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw oauthError(body, response.status.value)
        return launcherJson.decodeFromString(MsaTokens.serializer(), body)
    }

    /**
     * Refreshes the access token. [redirectUri] is sent only when given.
     */
    suspend fun refresh(
        refreshToken: String,
        app: MsaApp = this.app,
        redirectUri: String? = null,
    ): MsaTokens {
        val response = http.submitForm(
            url = tokenUrl(app),
            formParameters = parameters {
                append("grant_type", "refresh_token")
                append("client_id", app.clientId)
                append("refresh_token", refreshToken)
                // The scope matches the one requestDeviceCode used for the same app.
                append("scope", if (app is MsaApp.Approved) SCOPE else "service::user.auth.xboxlive.com::MBI_SSL")
                if (redirectUri != null) append("redirect_uri", redirectUri)
            },
        )
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // invalid_grant: the refresh token is no longer usable, so the user has to sign in again.
            if (errorCode(body) == "invalid_grant") {
                throw UserFacingException(UiText.of(MsaStrings.sessionExpired))
            }
            throw oauthError(body, response.status.value)
        }
        return launcherJson.decodeFromString(MsaTokens.serializer(), body)
    }

    /** By the client: `/consumers` for the approved app, `live.com` otherwise. */
    private fun tokenUrl(app: MsaApp): String =
        if (app is MsaApp.Approved) "$AUTHORITY/token" else "${endpoints.msaLogin}/oauth20_token.srf"

    // --- Xbox Live -----------------------------------------------------------------------------

    /** Step 3: the MSA access token becomes an Xbox Live token. */
    suspend fun authenticateXboxLive(msaAccessToken: String, app: MsaApp): XboxToken {
        val payload = buildJsonObject {
            put("Properties", buildJsonObject {
                put("AuthMethod", JsonPrimitive("RPS"))
                put("SiteName", JsonPrimitive("user.auth.xboxlive.com"))
                put("RpsTicket", JsonPrimitive(rpsTicket(app, msaAccessToken)))
            })
            put("RelyingParty", JsonPrimitive("http://auth.xboxlive.com"))
            put("TokenType", JsonPrimitive("JWT"))
        }
        val response = postJson("${endpoints.xboxUserAuth}/user/authenticate", payload)
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, "Xbox Live authenticate", body)
        }
        return parseXboxToken(body)
    }

    // --- XSTS ----------------------------------------------------------------------------------

    /** Step 4: the Xbox Live token is authorized against the Minecraft relying party. */
    suspend fun authorizeXsts(xbl: XboxToken): XboxToken {
        val payload = buildJsonObject {
            put("Properties", buildJsonObject {
                put("SandboxId", JsonPrimitive("RETAIL"))
                put("UserTokens", buildJsonArray {
                    add(JsonPrimitive(xbl.token))
                })
            })
            put("RelyingParty", JsonPrimitive("rp://api.minecraftservices.com/"))
            put("TokenType", JsonPrimitive("JWT"))
        }
        val response = postJson("${endpoints.xsts}/xsts/authorize", payload)
        val body = response.bodyAsText()
        if (response.status.value == 401) {
            // A 401 is checked before the generic failure so that XSTS refusals keep their XErr
            // code. A body without one yields 0.
            throw XstsException(XboxSisuClient.xerrOf(body) ?: 0L)
        }
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, "XSTS authorize", body)
        }
        return parseXboxToken(body)
    }

    // --- Minecraft -----------------------------------------------------------------------------

    /** Step 5: the XSTS token becomes a Minecraft access token. */
    suspend fun loginWithXbox(xsts: XboxToken): MinecraftToken {
        val payload = buildJsonObject {
            // The identity token has the form `XBL3.0 x=<userHash>;<xsts token>`.
            put("identityToken", JsonPrimitive("XBL3.0 x=${xsts.userHash};${xsts.token}"))
        }
        val response = postJson("${endpoints.minecraftServices}/authentication/login_with_xbox", payload)
        val body = response.bodyAsText()
        // This is checked before the generic status check. A 403 with any other body falls through
        // to HttpStatusException.
        if (response.status.value == 403 && body.contains("Invalid app registration", ignoreCase = true)) {
            // Tell the person the app is not approved rather than echoing "Forbidden".
            throw UserFacingException(UiText.of(MsaStrings.appNotApproved))
        }
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, "Minecraft login_with_xbox", body)
        }
        // A body that is not a JSON object throws here, and a missing access_token throws below.
        val obj = launcherJson.parseToJsonElement(body) as JsonObject
        return MinecraftToken(
            accessToken = obj["access_token"]!!.jsonPrimitive.content,
            expiresAtMs = System.currentTimeMillis() + (obj["expires_in"]?.jsonPrimitive?.long ?: 86_400L) * 1000L,
        )
    }

    // --- Account health -------------------------------------------------------------------------

    /** Whether the account's store entitlements list Minecraft. */
    suspend fun ownsMinecraft(minecraftToken: String): Boolean {
        val response = http.prepareGet("${endpoints.minecraftServices}/entitlements/mcstore") {
            bearerAuth(minecraftToken)
        }.execute()
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, "Minecraft entitlements", body)
        }
        val obj = launcherJson.parseToJsonElement(body) as JsonObject
        val items: JsonElement? = obj["items"]
        // A missing items field counts as not owned. Otherwise the whole items element is matched
        // as text, so either product name anywhere inside it counts.
        val text = items?.toString() ?: return false
        return "game_minecraft" in text || "product_minecraft" in text
    }

    /** The Minecraft profile (name, id, skin). Null when the profile endpoint answers 404. */
    suspend fun profile(minecraftToken: String): MinecraftProfile? {
        val response = http.prepareGet("${endpoints.minecraftServices}/minecraft/profile") {
            bearerAuth(minecraftToken)
        }.execute()
        val body = response.bodyAsText()
        // The 404 is checked before the success check, so an account with no profile gives null
        // instead of an exception.
        if (response.status.value == 404) return null
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, "Minecraft profile", body)
        }
        // The serializer is nullable, so a literal JSON null body also gives null.
        return launcherJson.decodeFromString(MinecraftProfile.serializer().nullable, body)
    }

    // --- plumbing -------------------------------------------------------------------------------

    private suspend fun postJson(url: String, payload: JsonObject): HttpResponse =
        http.preparePost(url) {
            contentType(ContentType.Application.Json)
            header("Accept", "application/json")
            header("x-xbl-contract-version", "1")
            setBody(payload.toString())
        }.execute()

    // XSTS and Xbox Live replies share one token shape, parsed by XboxSisuClient.
    private fun parseXboxToken(body: String): XboxToken = XboxSisuClient.parseXboxToken(body)

    // This returns null when the body is not JSON, not an object, or has no primitive `error`.
    // Parse and cast failures are swallowed.
    private fun errorCode(body: String): String? = runCatching {
        (launcherJson.parseToJsonElement(body) as JsonObject)["error"]?.jsonPrimitive?.content
    }.getOrNull()

    /**
     * Turns an error body into something a player can act on. OAuth error_description can span several
     * lines - we keep just the first. `invalid_client` and `unauthorized_client` get their own message.
     */
    private fun oauthError(body: String, status: Int): Exception {
        // A non-JSON body leaves obj null, so the message falls back to the HTTP status below.
        val obj = runCatching { launcherJson.parseToJsonElement(body) as JsonObject }.getOrNull()
        val error = obj?.get("error")?.jsonPrimitive?.content
        // Only the first line of error_description is kept. A body without one leaves description
        // null.
        val description = obj?.get("error_description")?.jsonPrimitive?.content?.lineSequence()?.firstOrNull()
        return if (error == "invalid_client" || error == "unauthorized_client") {
            UserFacingException(UiText.of(MsaStrings.invalidClient, description ?: error))
        } else {
            // The fallback order is description, then error code, then "HTTP <status>", e.g. "HTTP
            // 502".
            UserFacingException(UiText.of(MsaStrings.oauthFailed, description ?: error ?: "HTTP $status"))
        }
    }

    companion object {
        const val AUTHORITY = "https://login.microsoftonline.com/consumers/oauth2/v2.0"
        const val SCOPE = "XboxLive.signin offline_access"
        /**
         * The entitlement, profile and login_with_xbox calls are all built on this base URL.
         */
        const val MC_SERVICES = "https://api.minecraftservices.com"

        /** The RPS ticket: the app's prefix followed by the MSA access token. */
        fun rpsTicket(app: MsaApp, msaAccessToken: String): String = app.rpsTicketPrefix + msaAccessToken
    }
}
