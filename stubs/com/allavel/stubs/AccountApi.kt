// Stand-in (not part of the launcher) for the Allavel account service under `allavel.api.baseUrl`: the OAuth2 + PKCE
// sign-in the launcher's AllavelAccount runs (/v1/auth/config, the browser's /authorize page, /v1/auth/token,
// /v1/auth/refresh, /v1/auth/revoke) and /v1/me. The authorize page plays the user who approves: it redirects to
// the launcher's loopback with a code. Codes check the PKCE verifier; tokens are random and kept in memory, so other
// stand-ins (the AI service) ask [AccountApi.of] whose token a bearer is.
package com.allavel.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class AccountApi {
    class User(val id: String, val name: String, val email: String)

    private class Grant(val user: User, val challenge: String, val redirectUri: String)

    /** The one user the authorize page signs in. */
    val user = User("u-${UUID.randomUUID().toString().take(8)}", "Stand-in Player", "player@example.org")

    private val codes = ConcurrentHashMap<String, Grant>()
    private val access = ConcurrentHashMap<String, User>()
    private val refresh = ConcurrentHashMap<String, User>()

    /** The user an `Authorization: Bearer` header belongs to, or null. */
    fun userOf(authorization: String?): User? =
        authorization?.removePrefix("Bearer ")?.trim()?.let { access[it] }

    internal fun install(server: StubServer) {
        val base = server.url("api")
        server.route("GET", "/api/v1/auth/config") { call ->
            call.json("""{"issuer":"$base","authorize_url":"$base/authorize","client_id":"allavel-launcher","scopes":["openid","profile","email"]}""")
        }
        server.route("GET", "/api/authorize") { call ->
            val q = call.query
            val redirect = q["redirect_uri"].orEmpty()
            if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || !redirect.startsWith("http://127.0.0.1:")) {
                return@route call.json("""{"error":{"code":"invalid_request","message":"bad authorize request"}}""", 400)
            }
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(user, q["code_challenge"].orEmpty(), redirect)
            call.exchange.responseHeaders.add("Location", "$redirect?code=$code&state=${URLEncoder.encode(q["state"].orEmpty(), Charsets.UTF_8)}")
            call.respond(302)
        }
        server.route("POST", "/api/v1/auth/token") { call ->
            val body = Json.parseToJsonElement(call.text) as JsonObject
            val grant = codes.remove(body["code"]?.jsonPrimitive?.content)
            val verifier = body["code_verifier"]?.jsonPrimitive?.content.orEmpty()
            if (grant == null || challenge(verifier) != grant.challenge || body["redirect_uri"]?.jsonPrimitive?.content != grant.redirectUri) {
                return@route call.json("""{"error":{"code":"invalid_grant","message":"code, verifier or redirect does not match"}}""", 400)
            }
            call.json(tokens(grant.user))
        }
        server.route("POST", "/api/v1/auth/refresh") { call ->
            val body = Json.parseToJsonElement(call.text) as JsonObject
            val owner = refresh.remove(body["refresh_token"]?.jsonPrimitive?.content)
                ?: return@route call.json("""{"error":{"code":"invalid_grant","message":"unknown refresh token"}}""", 400)
            call.json(tokens(owner))
        }
        server.route("POST", "/api/v1/auth/revoke") { call ->
            val token = (Json.parseToJsonElement(call.text) as JsonObject)["token"]?.jsonPrimitive?.content
            access.remove(token); refresh.remove(token)
            call.json("{}")
        }
        server.route("GET", "/api/v1/me") { call ->
            val u = userOf(call.header("Authorization"))
                ?: return@route call.json("""{"error":{"code":"unauthorized","message":"no valid token"}}""", 401)
            call.json("""{"user_id":"${u.id}","name":"${u.name}","email":"${u.email}"}""")
        }
    }

    private fun tokens(u: User): String {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = u
        refresh[r] = u
        return """{"access_token":"$a","refresh_token":"$r","expires_in":3600}"""
    }

    private fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, AccountApi>())

        /** The account stand-in installed on [server]. */
        fun of(server: StubServer): AccountApi = byServer.getOrPut(server) { AccountApi() }
    }
}

fun StubServer.installAccountApi() = AccountApi.of(this).install(this)
