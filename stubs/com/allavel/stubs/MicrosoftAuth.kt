// Stand-in (not part of the launcher) for the Microsoft sign-in chain that auth/microsoft's MicrosoftAuthClient
// calls with Mojang's own client (the device-code flow): the live.com device-code and token calls
// (`allavel.msaLogin.baseUrl`), Xbox Live user authentication (`allavel.xboxUserAuth.baseUrl`), XSTS
// (`allavel.xsts.baseUrl`) and the Minecraft services login, entitlements and profile
// (`allavel.minecraftServices.baseUrl`). Microsoft accounts are made through the stand-in's own [MicrosoftStub.register]
// call; the user approves a device code on the stand-in's verification page (`POST <verification_uri>` with the
// code and the account's e-mail). Every account owns no Minecraft until the test's own [MicrosoftStub.setOwned] call.
package com.allavel.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One Microsoft account of the stand-in, with its Xbox user hash and Minecraft profile. */
class MicrosoftStubUser(val email: String, val name: String) {
    val uuid: String = UUID.randomUUID().toString().replace("-", "")
    val userHash: String = UUID.randomUUID().toString().replace("-", "").take(16)
    @Volatile var ownsMinecraft: Boolean = false
}

/** The accounts, device codes and tokens of one stand-in server. */
class MicrosoftStub {
    private class Grant(val clientId: String, val userCode: String, val expiresAt: Long) {
        @Volatile var approvedBy: MicrosoftStubUser? = null
    }

    private val users = ConcurrentHashMap<String, MicrosoftStubUser>()
    private val grants = ConcurrentHashMap<String, Grant>()
    /** Token of each step (MSA access, MSA refresh, Xbox Live, XSTS, Minecraft) -> its account. */
    private val msaAccess = ConcurrentHashMap<String, MicrosoftStubUser>()
    private val msaRefresh = ConcurrentHashMap<String, MicrosoftStubUser>()
    private val xbl = ConcurrentHashMap<String, MicrosoftStubUser>()
    private val xsts = ConcurrentHashMap<String, MicrosoftStubUser>()
    private val minecraft = ConcurrentHashMap<String, MicrosoftStubUser>()

    /** The calls received, as "METHOD /path", in order. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun register(email: String, name: String): MicrosoftStubUser =
        MicrosoftStubUser(email.lowercase(), name).also { check(users.putIfAbsent(it.email, it) == null) { "$email taken" } }

    fun setOwned(email: String, owned: Boolean) {
        users.getValue(email.lowercase()).ownsMinecraft = owned
    }

    /** Ends every session of [email]: its refresh tokens stop working. */
    fun revokeSessions(email: String) {
        msaRefresh.values.removeIf { it.email == email.lowercase() }
    }

    internal fun install(server: StubServer) {
        server.route("POST", "/msaLogin/oauth20_connect.srf") { call ->
            calls += "POST /oauth20_connect.srf"
            val form = form(call.text)
            val clientId = form["client_id"].orEmpty()
            if (clientId.isEmpty() || form["response_type"] != "device_code") return@route call.oauthError("invalid_request")
            val deviceCode = token()
            val userCode = buildString { repeat(8) { append(CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)]) } }
            grants[deviceCode] = Grant(clientId, userCode, System.currentTimeMillis() + EXPIRES_S * 1000)
            call.json(buildJsonObject {
                put("device_code", deviceCode)
                put("user_code", userCode)
                put("verification_uri", "${server.url("msaLogin")}/link")
                put("expires_in", EXPIRES_S)
                put("interval", 1)
                put("message", "To sign in, enter the code $userCode at ${server.url("msaLogin")}/link")
            }.toString())
        }

        // The page a user opens to enter the code: `user_code` and the account's `email` (the sign-in itself).
        server.route("POST", "/msaLogin/link") { call ->
            val form = form(call.text)
            val user = users[form["email"].orEmpty().lowercase()] ?: return@route call.respond(401, "Unknown account".toByteArray(), "text/plain")
            val grant = grants.values.firstOrNull { it.userCode == form["user_code"] && it.expiresAt > System.currentTimeMillis() }
                ?: return@route call.respond(404, "That code is not valid".toByteArray(), "text/plain")
            grant.approvedBy = user
            call.respond(200, "You are signed in. You may close this page.".toByteArray(), "text/plain")
        }

        server.route("POST", "/msaLogin/oauth20_token.srf") { call ->
            calls += "POST /oauth20_token.srf"
            val form = form(call.text)
            when (form["grant_type"]) {
                "urn:ietf:params:oauth:grant-type:device_code" -> {
                    val code = form["device_code"].orEmpty()
                    val grant = grants[code] ?: return@route call.oauthError("invalid_grant")
                    when {
                        grant.clientId != form["client_id"] -> call.oauthError("invalid_client")
                        grant.expiresAt <= System.currentTimeMillis() -> { grants.remove(code); call.oauthError("expired_token") }
                        grant.approvedBy == null -> call.oauthError("authorization_pending")
                        else -> { grants.remove(code); call.json(issueMsa(grant.approvedBy!!)) }
                    }
                }
                "refresh_token" -> {
                    val user = msaRefresh.remove(form["refresh_token"].orEmpty()) ?: return@route call.oauthError("invalid_grant")
                    call.json(issueMsa(user))
                }
                else -> call.oauthError("unsupported_grant_type")
            }
        }

        server.route("POST", "/xboxUserAuth/user/authenticate") { call ->
            calls += "POST /user/authenticate"
            val props = call.jsonBody()?.get("Properties") as? JsonObject
            val ticket = (props?.get("RpsTicket") as? JsonPrimitive)?.content.orEmpty()
            // Only the part after the first '=' is looked up, so any prefix before it, or none, is
            // accepted, whereas Xbox Live user authentication expects the ticket with a "d=" or
            // "t=" prefix.
            val user = msaAccess[ticket.substringAfter('=')]
                ?: return@route call.respond(401)
            call.json(xboxToken(user, xbl))
        }

        server.route("POST", "/xsts/xsts/authorize") { call ->
            calls += "POST /xsts/authorize"
            val body = call.jsonBody()
            val userToken = ((body?.get("Properties") as? JsonObject)?.get("UserTokens") as? JsonArray)
                ?.firstOrNull()?.jsonPrimitive?.content
            val user = xbl[userToken.orEmpty()] ?: return@route call.respond(401)
            if ((body?.get("RelyingParty") as? JsonPrimitive)?.content != "rp://api.minecraftservices.com/") return@route call.respond(400)
            call.json(xboxToken(user, xsts))
        }

        server.route("POST", "/minecraftServices/authentication/login_with_xbox") { call ->
            calls += "POST /authentication/login_with_xbox"
            val identity = (call.jsonBody()?.get("identityToken") as? JsonPrimitive)?.content.orEmpty()
            val match = Regex("^XBL3\\.0 x=([^;]+);(.+)$").matchEntire(identity) ?: return@route call.respond(400)
            val user = xsts[match.groupValues[2]]?.takeIf { it.userHash == match.groupValues[1] } ?: return@route call.respond(401)
            val access = token()
            minecraft[access] = user
            call.json(buildJsonObject {
                put("username", user.uuid)
                put("access_token", access)
                put("token_type", "Bearer")
                put("expires_in", 86_400)
            }.toString())
        }

        server.route("GET", "/minecraftServices/entitlements/mcstore") { call ->
            calls += "GET /entitlements/mcstore"
            val user = call.minecraftUser() ?: return@route call.respond(401)
            call.json(buildJsonObject {
                putJsonArray("items") {
                    // The signatures are random tokens, not the signed JWTs the Minecraft services
                    // return, so code that verifies them cannot succeed here.
                    if (user.ownsMinecraft) listOf("product_minecraft", "game_minecraft").forEach { name ->
                        add(buildJsonObject { put("name", name); put("signature", token()) })
                    }
                }
                put("signature", token())
                put("keyId", "1")
            }.toString())
        }

        server.route("GET", "/minecraftServices/minecraft/profile") { call ->
            calls += "GET /minecraft/profile"
            // The 404 below for an account without the game carries only path and error, whereas
            // the Minecraft services' answer also has errorType, errorMessage and
            // developerMessage.
            val user = call.minecraftUser() ?: return@route call.respond(401)
            // An account without the game has no Java profile.
            if (!user.ownsMinecraft) return@route call.json("""{"path":"/minecraft/profile","error":"NOT_FOUND"}""", 404)
            call.json(buildJsonObject {
                put("id", user.uuid)
                put("name", user.name)
                putJsonArray("skins") {}
                putJsonArray("capes") {}
            }.toString())
        }
    }

    private fun issueMsa(user: MicrosoftStubUser): String {
        val access = token()
        val refresh = token()
        msaAccess[access] = user
        msaRefresh[refresh] = user
        return buildJsonObject {
            put("token_type", "bearer")
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_in", 3600)
            put("scope", "service::user.auth.xboxlive.com::MBI_SSL")
        }.toString()
    }

    private fun xboxToken(user: MicrosoftStubUser, into: MutableMap<String, MicrosoftStubUser>): String {
        val token = token()
        into[token] = user
        return buildJsonObject {
            // Issue and expiry times are fixed rather than taken from the clock as Xbox Live does,
            // so the token's NotAfter is never reached in a test and no expiry path can be
            // exercised.
            put("IssueInstant", "2024-01-01T00:00:00.0000000Z")
            put("NotAfter", "2099-01-01T00:00:00.0000000Z")
            put("Token", token)
            putJsonObject("DisplayClaims") {
                put("xui", buildJsonArray { add(buildJsonObject { put("uhs", user.userHash) }) })
            }
        }.toString()
    }

    private fun StubServer.Call.minecraftUser(): MicrosoftStubUser? =
        header("Authorization")?.removePrefix("Bearer ")?.let { minecraft[it] }

    private fun StubServer.Call.jsonBody(): JsonObject? = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

    private fun StubServer.Call.oauthError(code: String) =
        json(buildJsonObject { put("error", code); put("error_description", "AADSTS: $code") }.toString(), 400)

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    companion object {
        private const val EXPIRES_S = 900L
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val random = SecureRandom()
        private val stubs: MutableMap<StubServer, MicrosoftStub> = Collections.synchronizedMap(WeakHashMap())

        /** The Microsoft stand-in that [server] serves (made on first use). */
        fun of(server: StubServer): MicrosoftStub = stubs.getOrPut(server) { MicrosoftStub() }
    }
}

/** Installs the whole chain; each of its four settings names the same server under its own prefix. */
fun StubServer.installMicrosoftAuth() = MicrosoftStub.of(this).install(this)

/** The other three prefixes of the chain are served by [installMicrosoftAuth]; these only name their settings. */
fun StubServer.installXboxUserAuth() = Unit
fun StubServer.installXsts() = Unit
fun StubServer.installMinecraftServices() = Unit
