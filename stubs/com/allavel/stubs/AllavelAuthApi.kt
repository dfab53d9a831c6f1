// Stand-in (not part of the launcher) for the Allavel account service that auth/allavel's AllavelApiClient
// calls: the auth config, the OAuth2 + PKCE authorize page (a sign-in form that redirects to the launcher's
// loopback with a code), the token / refresh / revoke calls and /v1/me. Accounts are made through the
// stand-in's own registration call; the other stand-ins find the caller of a request through `allavelUser`.
package com.allavel.stubs

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** One registered Allavel account. */
class AllavelStubUser(val id: String, val email: String, val name: String, internal val password: String)

/** The accounts, pending authorization codes and live tokens of one stand-in server. */
internal class AllavelAccounts {
    class Grant(val userId: String, val redirectUri: String, val challenge: String, val clientId: String)

    val users = ConcurrentHashMap<String, AllavelStubUser>()
    val codes = ConcurrentHashMap<String, Grant>()
    /** Access token -> (user id, expiry, the refresh token issued with it). */
    val accessTokens = ConcurrentHashMap<String, Triple<String, Long, String>>()
    val refreshTokens = ConcurrentHashMap<String, String>()

    fun byId(id: String): AllavelStubUser? = users.values.firstOrNull { it.id == id }

    fun issue(userId: String): JsonObject {
        val access = token()
        val refresh = token()
        accessTokens[access] = Triple(userId, System.currentTimeMillis() + TOKEN_SECONDS * 1000, refresh)
        refreshTokens[refresh] = userId
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_in", TOKEN_SECONDS)
        }
    }

    companion object {
        const val CLIENT_ID = "allavel-launcher"
        const val TOKEN_SECONDS = 3600L
    }
}

private val random = SecureRandom()
private val accountsByServer = Collections.synchronizedMap(WeakHashMap<StubServer, AllavelAccounts>())

internal val StubServer.allavelAccounts: AllavelAccounts
    get() = accountsByServer.getOrPut(this) { AllavelAccounts() }

private fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

internal fun apiRandomId(length: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"): String =
    buildString { repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) } }

/** The account whose live bearer token [call] carries, or null. */
fun StubServer.allavelUser(call: StubServer.Call): AllavelStubUser? {
    val bearer = call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ") ?: return null
    val (userId, expiresAt, _) = allavelAccounts.accessTokens[bearer] ?: return null
    if (expiresAt < System.currentTimeMillis()) return null
    return allavelAccounts.byId(userId)
}

/** Answers with the API's error shape, `{"error":{"code","message"}}`. */
internal fun StubServer.Call.apiError(status: Int, code: String, message: String = code) =
    json(buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }.toString(), status)

internal fun StubServer.Call.apiBody(): JsonObject? = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

internal fun JsonObject.apiString(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)
    ?.takeIf { it.isString }?.contentOrNull

private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
}

private fun userJson(u: AllavelStubUser) = buildJsonObject {
    put("user_id", u.id)
    put("name", u.name)
    put("email", u.email)
}

fun StubServer.installAllavelAuthApi() {
    val accounts = allavelAccounts

    route("GET", "/api/v1/auth/config") { call ->
        call.json(buildJsonObject {
            put("issuer", url("api"))
            put("authorize_url", "${url("api")}/oauth/authorize")
            put("client_id", AllavelAccounts.CLIENT_ID)
            put("scopes", buildJsonArray { listOf("openid", "profile", "email").forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
        }.toString())
    }

    // Registration: {email, password, name?} -> the new account.
    route("POST", "/api/v1/auth/register") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val email = body.apiString("email")?.trim()?.lowercase()
        val password = body.apiString("password")
        if (email == null || '@' !in email || password == null || password.length < 8) {
            return@route call.apiError(400, "invalid_request", "An e-mail and a password of 8 characters or more are needed")
        }
        val user = AllavelStubUser("user_" + apiRandomId(20, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"),
            email, body.apiString("name")?.trim()?.takeIf { it.isNotEmpty() } ?: email.substringBefore('@'), password)
        if (accounts.users.putIfAbsent(email, user) != null) return@route call.apiError(409, "email_taken")
        call.json(userJson(user).toString(), 201)
    }

    // The authorize page: checks the request, then shows the sign-in form, which posts back to the same URL.
    fun authorizeProblem(q: Map<String, String>): String? = when {
        q["response_type"] != "code" -> "unsupported_response_type"
        q["client_id"] != AllavelAccounts.CLIENT_ID -> "unauthorized_client"
        q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty() -> "invalid_request"
        runCatching { URI(q["redirect_uri"]!!).host }.getOrNull() !in setOf("127.0.0.1", "localhost") -> "invalid_redirect_uri"
        else -> null
    }
    route("GET", "/api/oauth/authorize") { call ->
        authorizeProblem(call.query)?.let { return@route call.apiError(400, it) }
        val page = """<!doctype html><html><body><form method="post">
            <input name="email"><input name="password" type="password"><button>Sign in</button></form></body></html>"""
        call.respond(200, page.toByteArray(), "text/html; charset=utf-8")
    }
    route("POST", "/api/oauth/authorize") { call ->
        val q = call.query
        authorizeProblem(q)?.let { return@route call.apiError(400, it) }
        val f = form(call.text)
        val user = accounts.users[f["email"]?.trim()?.lowercase()]
        if (user == null || user.password != f["password"]) {
            return@route call.respond(401, "Wrong e-mail or password".toByteArray(), "text/plain")
        }
        val code = token()
        accounts.codes[code] = AllavelAccounts.Grant(user.id, q.getValue("redirect_uri"), q.getValue("code_challenge"), q.getValue("client_id"))
        val redirect = q.getValue("redirect_uri")
        val sep = if ('?' in redirect) '&' else '?'
        call.exchange.responseHeaders.add("Location",
            "$redirect${sep}code=${URLEncoder.encode(code, Charsets.UTF_8)}&state=${URLEncoder.encode(q["state"].orEmpty(), Charsets.UTF_8)}")
        call.respond(302)
    }

    // authorization_code grant: the code is single-use, bound to its redirect URI and PKCE challenge.
    route("POST", "/api/v1/auth/token") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val grant = body.apiString("code")?.let { accounts.codes.remove(it) } ?: return@route call.apiError(400, "invalid_grant")
        val verifier = body.apiString("code_verifier").orEmpty()
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (grant.redirectUri != body.apiString("redirect_uri") || challenge != grant.challenge) {
            return@route call.apiError(400, "invalid_grant")
        }
        call.json(accounts.issue(grant.userId).toString())
    }

    // refresh_token grant: the refresh token is rotated.
    route("POST", "/api/v1/auth/refresh") { call ->
        val refresh = call.apiBody()?.apiString("refresh_token") ?: return@route call.apiError(400, "invalid_request")
        val userId = accounts.refreshTokens.remove(refresh) ?: return@route call.apiError(400, "invalid_grant")
        call.json(accounts.issue(userId).toString())
    }

    route("POST", "/api/v1/auth/revoke") { call ->
        val token = call.apiBody()?.apiString("token") ?: return@route call.apiError(400, "invalid_request")
        // Revoking a refresh token ends its session: the access tokens issued with it stop working too.
        accounts.refreshTokens.remove(token)
        accounts.accessTokens.remove(token)
        accounts.accessTokens.values.removeIf { it.third == token }
        call.respond(204)
    }

    route("GET", "/api/v1/me") { call ->
        val user = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(userJson(user).toString())
    }
}
