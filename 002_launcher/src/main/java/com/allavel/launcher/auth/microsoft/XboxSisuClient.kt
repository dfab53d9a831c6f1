package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.auth.allavel.Pkce
import com.allavel.launcher.core.net.HttpStatusException
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.withCharset
import java.net.URI
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The authenticated Xbox ceremony against `SISU`: `DeviceToken` →
 * `SISU/authenticate` → `SISU/authorize` → `XSTS` (Minecraft relying party).
 *
 * Every call here carries the Xbox `Signature` header, set by [signedPost].
 */
class XboxSisuClient(
    private val http: HttpClient,
    private val deviceKey: () -> XboxDeviceKey,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Held across the network call, so concurrent callers wait for one device request and then
    // share its result instead of each issuing their own.
    private val deviceTokenLock = Mutex()
    private var cachedDeviceToken: Pair<String, Instant>? = null

    /**
     * Rolling estimate of `server clock - local clock`, refreshed from the
     * `Date` header of every signed Xbox response. Both the request signer and
     * the device-token cache use it. Starts at zero (trust the local clock); the
     * first response's `Date` corrects it thereafter. Volatile: read/written from
     * concurrent coroutines.
     */
    @Volatile
    private var clockOffsetMs: Long = 0L

    /** Server-aligned "now" — the time passed to `XboxRequestSigner.fileTime`. */
    private fun now(): Long = clock() + clockOffsetMs

    /**
     * Start the authorization ceremony's first half: build the SISU payload (with a
     * fresh PKCE verifier/challenge/state) and POST it to `SISU/authenticate`. The
     * response carries an MSA authorize URL the caller opens and the `X-SessionId`
     * for [authorize].
     */
    suspend fun begin(): SisuLogin {
        val verifier = Pkce.verifier()
        val state = Pkce.state()
        // This key signs the request. `deviceToken()` fetches its own key separately.
        val key = deviceKey()
        val payload = buildJsonObject {
            put("AppId", MsaApp.OfficialLauncher.clientId)
            // On a cache miss this issues its own signed request first. That request also
            // refreshes `clockOffsetMs` before this payload is signed.
            put("DeviceToken", deviceToken())
            putJsonArray("Offers") { add(JsonPrimitive("service::user.auth.xboxlive.com::MBI_SSL")) }
            putJsonObject("Query") {
                put("code_challenge", Pkce.challenge(verifier))
                put("code_challenge_method", "S256")
                put("state", state)
                put("prompt", "select_account")
            }
            put("RedirectUri", "https://login.live.com/oauth20_desktop.srf")
            put("Sandbox", "RETAIL")
            put("TokenType", "code")
            put("TitleId", "1794566092")
        }
        val response = signedPost(SISU_AUTHENTICATE, payload, key)
        val body = response.bodyAsText()
        // The body is read before the status check so that failures carry the server's text.
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, body)
        }
        val sessionId = response.headers["X-SessionId"]
            ?: throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, "no X-SessionId header")
        val authorizeUrl =
            (launcherJson.parseToJsonElement(body) as JsonObject)["MsaOauthRedirect"]?.jsonPrimitive?.content
                ?: throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, "no MsaOauthRedirect")
        // `state` and `verifier` are returned so the caller can match the callback's state and
        // redeem the code with the verifier.
        return SisuLogin(authorizeUrl, sessionId, state, verifier)
    }

    /**
     * Complete the ceremony's second half: exchange the MSA access token (from the
     * auth-code callback) + the SISU session id for the two Minecraft SISU tokens.
     */
    suspend fun authorize(msaAccessToken: String, sessionId: String?): SisuTokens {
        val key = deviceKey()
        val payload = buildJsonObject {
            put("AccessToken", "t=$msaAccessToken")
            put("AppId", MsaApp.OfficialLauncher.clientId)
            put("DeviceToken", deviceToken())
            put("ProofKey", key.proofKey())
            put("Sandbox", "RETAIL")
            // An absent session id is sent as an explicit JSON null rather than being omitted.
            put("SessionId", sessionId?.let { JsonPrimitive(it) } ?: JsonNull)
            put("SiteName", "user.auth.xboxlive.com")
            put("RelyingParty", "http://xboxlive.com")
            put("UseModernGamertag", true)
        }
        // No `x-xbl-contract-version` header on this call.
        val response = signedPost(SISU_AUTHORIZE, payload, key, contractVersion = false)
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // An `XErr` in the body takes precedence over the plain HTTP status error.
            xerrOf(body)?.let { throw XstsException(it) }
            throw HttpStatusException(response.status.value, SISU_AUTHORIZE, body)
        }
        val json = launcherJson.parseToJsonElement(body) as JsonObject
        val userToken = (json["UserToken"] as? JsonObject)?.get("Token")?.jsonPrimitive?.content
        val titleToken = (json["TitleToken"] as? JsonObject)?.get("Token")?.jsonPrimitive?.content

        // Both tokens are required. One without the other falls through to the error path below.
        if (userToken != null && titleToken != null) {
            return SisuTokens(userToken, titleToken)
        }

        // A successful status without both tokens may still carry an XSTS error code in the JSON.
        xerrOf(body)?.let { throw XstsException(it) }
        throw HttpStatusException(response.status.value, SISU_AUTHORIZE, "no user/title token")
    }

    /**
     * Swaps the SISU [tokens] for the Xbox Live token against the Minecraft-services
     * relying party ([XboxToken.uhs] derived from the response).
     */
    suspend fun minecraftXsts(tokens: SisuTokens): XboxToken {
        val key = deviceKey()
        val payload = buildJsonObject {
            put("RelyingParty", "rp://api.minecraftservices.com/")
            put("TokenType", "JWT")
            putJsonObject("Properties") {
                put("SandboxId", "RETAIL")
                putJsonArray("UserTokens") { add(JsonPrimitive(tokens.userToken)) }
                put("DeviceToken", deviceToken())
                put("TitleToken", tokens.titleToken)
            }
        }
        val response = signedPost(XSTS_AUTHORIZE, payload, key)
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // As in `authorize`, a body `XErr` is raised as `XstsException` before the generic
            // status error.
            xerrOf(body)?.let { throw XstsException(it) }
            throw HttpStatusException(response.status.value, XSTS_AUTHORIZE, body)
        }
        return parseXboxToken(body)
    }

    /**
     * The Xbox `DeviceAuthenticate` token, cached and reused until within five
     * minutes of its reported `NotAfter` (avoids a round trip per ceremony).
     */
    suspend fun deviceToken(): String = deviceTokenLock.withLock {
        // The server `NotAfter` is wall-clock time; compare it against server-aligned
        // now so a drifted phone doesn't treat a fresh token as already expired.
        cachedDeviceToken?.let { (token, notAfter) ->
            if (notAfter.isAfter(Instant.ofEpochMilli(now() + 5 * 60_000))) return@withLock token
        }
        val key = deviceKey()
        val payload = buildJsonObject {
            putJsonObject("Properties") {
                put("AuthMethod", "ProofOfPossession")
                put("Id", "{${key.id.toString().uppercase(Locale.ROOT)}}")
                put("DeviceType", "Win32")
                put("Version", "10.16.0")
                put("ProofKey", key.proofKey())
            }
            put("RelyingParty", "http://auth.xboxlive.com")
            put("TokenType", "JWT")
        }
        val response = signedPost(DEVICE_AUTHENTICATE, payload, key)
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw HttpStatusException(response.status.value, DEVICE_AUTHENTICATE, body)
        }
        val json = launcherJson.parseToJsonElement(body) as JsonObject
        // A missing `Token` throws here. The cache is written only after this point, so a failed
        // request leaves the previous entry in place.
        val token = json["Token"]!!.jsonPrimitive.content
        val notAfter =
            json["NotAfter"]?.jsonPrimitive?.content?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            } ?: Instant.ofEpochMilli(now() + 3_600_000)
        cachedDeviceToken = token to notAfter
        token
    }

    /**
     * POST a JSON payload to an Xbox endpoint with the `Signature` header set,
     * sending the EXACT signed bytes (never a re-serialized string — the
     * signature only verifies over the transmitted body). Uses the request path
     * (not the host) as the signing data; `x-xbl-contract-version: 1` is the
     * default, omitted only on the SISU-authorize call.
     */
    private suspend fun signedPost(
        url: String,
        payload: JsonObject,
        key: XboxDeviceKey,
        contractVersion: Boolean = true,
    ): HttpResponse {
        // Serialized once. This same array is both signed and sent, so the signed bytes and the
        // transmitted bytes cannot diverge.
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        // Only the path is signed. For example, `XSTS_AUTHORIZE` signs `/xsts/authorize`.
        val path = URI(url).rawPath
        // Sign against server-aligned now, so the FILETIME is valid even when the
        // local wall clock is off.
        val signature = XboxRequestSigner.sign(key.keyPair.private, XboxRequestSigner.fileTime(now() / 1000), path, body)
        val response =
            http.post(url) {
                contentType(ContentType.Application.Json.withCharset(Charsets.UTF_8))
                header(HttpHeaders.Accept, "application/json")
                header("Signature", signature)
                if (contractVersion) header("x-xbl-contract-version", "1")
                setBody(body)
            }
        // Refresh the clock offset from the server's own Date header. Best-effort:
        // a missing/unparseable header leaves the current offset untouched.
        response.headers[HttpHeaders.Date]?.let { date ->
            runCatching {
                // The offset is `server - local`. For example, a server `Date` of 12:00:05 against
                // a local 12:00:00 gives +5000 ms. `Date` has one-second precision, so the offset
                // is only accurate to about a second.
                ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            }.onSuccess { clockOffsetMs = it - clock() }
        }
        return response
    }

    companion object {
        const val SISU_AUTHENTICATE = "https://sisu.xboxlive.com/authenticate"
        const val SISU_AUTHORIZE = "https://sisu.xboxlive.com/authorize"
        const val XSTS_AUTHORIZE = "https://xsts.auth.xboxlive.com/xsts/authorize"
        const val DEVICE_AUTHENTICATE = "https://device.auth.xboxlive.com/device/authenticate"

        /**
         * `Token` + `DisplayClaims.xui[0].uhs` from a successful Xbox-Live
         * issuing-service response. Throws on a malformed body — callers wrap
         * as needed.
         */
        internal fun parseXboxToken(body: String): XboxToken {
            // Any missing field, non-object shape or empty `xui` array throws here.
            val json = launcherJson.parseToJsonElement(body) as JsonObject
            val token = json["Token"]!!.jsonPrimitive.content
            val uhs =
                ((json["DisplayClaims"] as JsonObject)["xui"] as JsonArray)
                    .first()
                    .let { (it as JsonObject)["uhs"]!! }
                    .jsonPrimitive.content
            return XboxToken(token = token, uhs = uhs)
        }

        /**
         * Recursively finds an `XErr` value anywhere in a parsed Xbox body. Handles
         * both the top-level `{"XErr": N}` shape and one where the code is nested
         * deeper or given as a numeric string. Returns null if none is found.
         */
        fun xerrOf(body: String): Long? {
            fun find(el: JsonElement): Long? {
                // Primitives, nulls and arrays end the search on this branch.
                if (el !is JsonObject) return null
                // `jsonPrimitive` throws if `XErr` is an object or array. The `runCatching` below
                // turns that, and a non-JSON body, into null.
                el["XErr"]?.jsonPrimitive?.let { p ->
                    (p.longOrNull ?: p.content.toLongOrNull())?.let { return it }
                }
                // Only object members are searched. Array elements reach the `JsonObject` check
                // above and return null, so an `XErr` inside an array is not found.
                for (child in el.values) find(child)?.let { return it }
                return null
            }
            return runCatching { find(launcherJson.parseToJsonElement(body)) }.getOrNull()
        }
    }
}
