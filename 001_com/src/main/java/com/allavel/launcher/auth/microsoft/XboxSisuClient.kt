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
import io.ktor.http.HttpMessageBuilder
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The Xbox/SISU half of the chain — present the MSA token, mint the Xbox tokens Minecraft needs. */
class XboxSisuClient(
  private val http: HttpClient,

  /** Key pair whose proof key the DeviceToken is bound to and which signs every request. */
  private val deviceKey: () -> XboxDeviceKey,

  /** Local clock in epoch milliseconds; the response `Date` header re-syncs signature timestamps against the server's. */
  private val clock: () -> Long = System::currentTimeMillis,
) {

  /** Offset between the server's clock and [clock], measured from response `Date` headers. */
  @Volatile
  private var clockOffsetMs: Long = 0

  /** Guards [cachedDeviceToken] so concurrent callers share one DeviceToken and its expiry. */
  private val deviceTokenLock = Mutex()
  /**
   * Null until the first mint, and only read or written under [deviceTokenLock].
   */
  private var cachedDeviceToken: Pair<String, Instant>? = null

  /** Starts a SISU session and returns the MSA sign-in redirect together with the PKCE values needed to finish it. */
  suspend fun begin(): SisuLogin {
    // The verifier and state leave with [SisuLogin] because finishing the sign-in needs both.
    val verifier = Pkce.verifier()
    val state = Pkce.state()
    val key = deviceKey()
    val authenticate = buildJsonObject {
      put("AppId", MsaApp.OfficialLauncher.clientId)
      put("DeviceToken", deviceToken())
      putJsonArray("Offers") { add(JsonPrimitive(OFFER)) }
      putJsonObject("Query") {
        put("code_challenge", Pkce.challenge(verifier))
        put("code_challenge_method", "S256")
        put("state", state)
        put("prompt", "select_account")
      }
      put("RedirectUri", DESKTOP_REDIRECT)
      put("Sandbox", SANDBOX)
      put("TokenType", "code")
      put("TitleId", OFFICIAL_TITLE_ID)
    }
    val response = post(SISU_AUTHENTICATE, authenticate, key)
    // The body is read before the status check so a failure can report it.
    val responseBody = response.bodyAsText()
    if (!response.status.isSuccess()) throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, responseBody)
    val sessionId = response.headers["X-SessionId"]
      ?: throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, "no X-SessionId header")
    val redirect = (launcherJson.parseToJsonElement(responseBody) as JsonObject)["MsaOauthRedirect"]?.jsonPrimitive?.content
      ?: throw HttpStatusException(response.status.value, SISU_AUTHENTICATE, "no MsaOauthRedirect")
    return SisuLogin(redirect, sessionId, state, verifier)
  }

  /**
   * Exchanges the MSA access token for SISU's user and title tokens.
   *
   * @throws XstsException when the response carries an `XErr`.
   */
  suspend fun authorize(msaAccessToken: String, sessionId: String?): SisuTokens {
    // This single key both signs the request and supplies `ProofKey`, so the two always agree.
    val key = deviceKey()
    val built = buildJsonObject {
      // The MSA token is sent with a `t=` prefix.
      put("AccessToken", "t=$msaAccessToken")
      put("AppId", MsaApp.OfficialLauncher.clientId)
      put("DeviceToken", deviceToken())
      put("ProofKey", key.proofKey())
      put("Sandbox", SANDBOX)
      // A missing session id is sent as an explicit JSON null, not omitted.
      put("SessionId", sessionId?.let(::JsonPrimitive) ?: JsonNull)
      put("SiteName", SITE_NAME)
      put("RelyingParty", RELYING_PARTY)
      put("UseModernGamertag", true)
    }
    val response = post(SISU_AUTHORIZE, built, key, contractVersion = false)
    val body = response.bodyAsText()
    if (!response.status.isSuccess()) {
      (xerrOf(body))?.let { throw XstsException(it) }
      throw HttpStatusException(response.status.value, SISU_AUTHORIZE, body)
    }
    val parsed = launcherJson.parseToJsonElement(body) as JsonObject
    val user = (parsed["UserToken"] as? JsonObject)?.get("Token")?.jsonPrimitive?.content
    val title = (parsed["TitleToken"] as? JsonObject)?.get("Token")?.jsonPrimitive?.content
    // A success status can still lack either token, so the body is checked for an `XErr` again
    // before failing generically.
    if (user == null || title == null) {
      (xerrOf(body))?.let { throw XstsException(it) }
      throw HttpStatusException(response.status.value, SISU_AUTHORIZE, "no user/title token")
    }
    return SisuTokens(user, title)
  }

  /** Exchanges both SISU tokens for the XSTS token Minecraft logs in with. */
  suspend fun minecraftXsts(tokens: SisuTokens): XboxToken {
    val key = deviceKey()
    val body = buildJsonObject {
      put("RelyingParty", MINECRAFT_RELYING_PARTY)
      put("TokenType", "JWT")
      putJsonObject("Properties") {
        put("SandboxId", SANDBOX)
        putJsonArray("UserTokens") { add(JsonPrimitive(tokens.userToken)) }
        put("DeviceToken", deviceToken())
        put("TitleToken", tokens.titleToken)
      }
    }
    val response = post(XSTS_AUTHORIZE, body, key)
    val raw = response.bodyAsText()
    if (!response.status.isSuccess()) {
      (xerrOf(raw))?.let { throw XstsException(it) }
      throw HttpStatusException(response.status.value, XSTS_AUTHORIZE, raw)
    }
    return parseXboxToken(raw)
  }

  /**
   * A DeviceToken for this device key. Reused until five minutes before its `NotAfter`, and minted under
   * [deviceTokenLock] so concurrent callers share one token.
   */
  suspend fun deviceToken(): String = deviceTokenLock.withLock {
    // The cached token is reused only while its expiry lies more than five minutes (300_000 ms)
    // past the server-corrected [now]. A token expiring in four minutes is minted afresh.
    cachedDeviceToken
      ?.takeIf { (_, expires) -> expires.isAfter(Instant.ofEpochMilli(now() + 300_000)) }
      ?.first
      ?: run {
        val key = deviceKey()
        val body = buildJsonObject {
          putJsonObject("Properties") {
            put("AuthMethod", AUTH_METHOD)
            // The key id's text is uppercased and wrapped in braces; an id printing as `ab-1` is
            // sent as `{AB-1}`.
            put("Id", "{${key.id.toString().uppercase(Locale.ROOT)}}")
            put("DeviceType", DEVICE_TYPE)
            put("Version", DEVICE_VERSION)
            put("ProofKey", key.proofKey())
          }
          put("RelyingParty", "http://auth.xboxlive.com")
          put("TokenType", "JWT")
        }
        val response = post(DEVICE_AUTHENTICATE, body, key)
        val raw = response.bodyAsText()
        if (!response.status.isSuccess()) throw HttpStatusException(response.status.value, DEVICE_AUTHENTICATE, raw)
        val parsed = launcherJson.parseToJsonElement(raw) as JsonObject
        val token = parsed["Token"]!!.jsonPrimitive.content
        // Without a parseable NotAfter the token is treated as valid for an hour.
        val expires = parsed["NotAfter"]?.jsonPrimitive?.content
          ?.let { runCatching { Instant.parse(it) }.getOrNull() }
          ?: Instant.ofEpochMilli(now() + 3_600_000)
        token.also { cachedDeviceToken = it to expires }
      }
  }

  /** [clock] plus the measured server offset — the single source of time for signatures and token expiry alike. */
  private fun now(): Long = clock() + clockOffsetMs

  /** Every Xbox call is signed with [key]; [contractVersion] adds the `x-xbl-contract-version` header, which only the SISU authorize call leaves out. */
  private suspend fun post(url: String, body: JsonObject, key: XboxDeviceKey, contractVersion: Boolean = true): HttpResponse {
    // The body is encoded once so the signed bytes and the sent bytes cannot differ.
    val bytes = body.toString().encodeToByteArray()
    val path = URI(url).rawPath
    // The signature covers the raw path (no host or query) and the exact bytes sent below. [now]
    // is divided to whole seconds before conversion to file time.
    val signature = XboxRequestSigner.sign(key.keyPair.private, XboxRequestSigner.fileTime(now() / 1000), path, bytes)
    // The clock is resynced from every response that carries `Date`, including failed ones, so a
    // rejected call still corrects the next signature.
    return http.post(url) {
      jsonHeaders()
      header("Signature", signature)
      if (contractVersion) header("x-xbl-contract-version", "1")
      setBody(bytes)
    }.also { it.headers[HttpHeaders.Date]?.let(::syncClock) }
  }

  /** Resynchronises the signing clock against the server's `Date` header; an unparseable date is ignored. */
  private fun syncClock(date: String) {
    // The offset is server time minus local time. For example, a server `Date` 5 s ahead of
    // [clock] stores 5000. Because `Date` has one-second resolution, the offset is only that
    // precise.
    runCatching { ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
      .onSuccess { clockOffsetMs = it - clock() }
  }

  /**
   * The declared UTF-8 charset matches `encodeToByteArray`, which always produces UTF-8.
   */
  private fun HttpMessageBuilder.jsonHeaders() {
    contentType(ContentType.Application.Json.withCharset(Charsets.UTF_8))
    header(HttpHeaders.Accept, ContentType.Application.Json.toString())
  }

  companion object {
    const val SISU_AUTHENTICATE = "https://sisu.xboxlive.com/authenticate"
    const val SISU_AUTHORIZE = "https://sisu.xboxlive.com/authorize"
    const val DEVICE_AUTHENTICATE = "https://device.auth.xboxlive.com/device/authenticate"
    const val XSTS_AUTHORIZE = "https://xsts.auth.xboxlive.com/xsts/authorize"

    /** Microsoft's desktop OAuth redirect. */
    private const val DESKTOP_REDIRECT = "https://login.live.com/oauth20_desktop.srf"

    private const val OFFICIAL_TITLE_ID = "1794566092"
    private const val SANDBOX = "RETAIL"
    private const val OFFER = "service::user.auth.xboxlive.com::MBI_SSL"
    private const val AUTH_METHOD = "ProofOfPossession"
    private const val DEVICE_TYPE = "Win32"
    private const val DEVICE_VERSION = "10.16.0"

    private const val SITE_NAME = "user.auth.xboxlive.com"

    /** The `RelyingParty` the SISU authorize call requests. */
    private const val RELYING_PARTY = "http://xboxlive.com"
    private const val MINECRAFT_RELYING_PARTY = "rp://api.minecraftservices.com/"

    // ─── Response parsing ─────────────

    /** Reads the XSTS token and its `uhs` user hash from a success response. */
    internal fun parseXboxToken(body: String): XboxToken {
      val parsed = launcherJson.parseToJsonElement(body) as JsonObject
      val token = parsed["Token"]!!.jsonPrimitive.content
      // Only the first `xui` entry supplies `uhs`. A missing or empty `DisplayClaims`/`xui` throws
      // rather than returning a partial token.
      val uhs = (((parsed["DisplayClaims"] as JsonObject)["xui"] as JsonArray).first() as JsonObject)["uhs"]!!.jsonPrimitive.content
      return XboxToken(token, uhs)
    }

    /** Finds an `XErr` anywhere in the response's object tree; null when there is none or the body cannot be read. */
    fun xerrOf(body: String): Long? =
      runCatching { findXErr(launcherJson.parseToJsonElement(body)) }.getOrNull()

    private fun findXErr(element: JsonElement): Long? = when (element) {
      is JsonObject -> {
        val value = element["XErr"]?.jsonPrimitive
        // `XErr` may arrive as a number or as a numeric string. Without one here, nested objects
        // are searched depth-first and the first hit wins. Arrays are never descended into.
        value?.longOrNull ?: value?.content?.toLongOrNull() ?: element.values.firstNotNullOfOrNull(::findXErr)
      }

      else -> null
    }
  }
}
