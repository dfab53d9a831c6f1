// Stand-in (not part of the launcher) for the account-safety calls of features/safety's SafetyClient: the privacy
// summary, export and erase (`/v1/privacy*`) and the signed-in devices (`/v1/devices*`). User reports are served by
// the social stand-in (FriendsApi.kt, `/v1/friends/reports`). The privacy answers are computed from what the social
// and account stand-ins hold; a device is one live sign-in (refresh token) of the account stand-in.
package com.allavel.stubs

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Device ids (UUIDs) handed out per sign-in (refresh token), and when each was first seen. */
private class Devices {
    val ids = HashMap<String, String>()
    val since = HashMap<String, Instant>()
}

private val devicesByServer = Collections.synchronizedMap(WeakHashMap<StubServer, Devices>())

fun StubServer.installSafetyApi() {
    val s = social
    val accounts = allavelAccounts
    val devices = devicesByServer.getOrPut(this) { Devices() }

    fun signed(call: StubServer.Call, block: (me: String) -> Unit) {
        val user = allavelUser(call) ?: return call.apiError(401, "unauthorized")
        synchronized(s) { synchronized(devices) { block(user.id) } }
    }

    /** The refresh tokens (sign-ins) of [me] with their device ids, oldest first. */
    fun signIns(me: String): List<Pair<String, String>> = accounts.refreshTokens.filterValues { it == me }.keys
        .map { refresh ->
            devices.since.getOrPut(refresh) { Instant.now() }
            refresh to devices.ids.getOrPut(refresh) { UUID.randomUUID().toString() }
        }.sortedBy { devices.since.getValue(it.first) }

    fun currentRefresh(call: StubServer.Call): String? =
        call.header("Authorization")?.removePrefix("Bearer ")?.let { accounts.accessTokens[it]?.third }

    fun signOut(refresh: String) {
        accounts.refreshTokens.remove(refresh)
        accounts.accessTokens.values.removeIf { it.third == refresh }
    }

    fun deviceList(call: StubServer.Call, me: String) = buildJsonObject {
        val current = currentRefresh(call)
        put("devices", buildJsonArray {
            signIns(me).forEach { (refresh, id) ->
                add(buildJsonObject {
                    put("id", id)
                    put("last_seen", (s.lastSeen[me]?.let(Instant::ofEpochMilli) ?: devices.since.getValue(refresh)).toString())
                    put("current", refresh == current)
                })
            }
        })
    }.toString()

    route("GET", "/api/v1/devices") { call -> signed(call) { me -> call.json(deviceList(call, me)) } }

    route("DELETE", "/api/v1/devices/([^/]+)") { call ->
        signed(call) { me ->
            val refresh = signIns(me).firstOrNull { it.second == call.groups[0] }?.first
                ?: return@signed call.apiError(404, "device_not_found")
            signOut(refresh)
            call.respond(204)
        }
    }

    route("POST", "/api/v1/devices/sign-out-others") { call ->
        signed(call) { me ->
            val current = currentRefresh(call)
            signIns(me).filter { it.first != current }.forEach { signOut(it.first) }
            call.json(deviceList(call, me))
        }
    }

    route("GET", "/api/v1/privacy") { call ->
        signed(call) { me ->
            call.json(buildJsonObject {
                put("friends", buildJsonObject {
                    put("profile", !s.me[me].isNullOrEmpty())
                    put("friends", s.friends[me].orEmpty().size)
                    put("requests", s.requests.keys.count { it.first == me || it.second == me })
                    put("blocks", s.blocks.keys.count { it.first == me })
                    put("invites", s.invites.count { it.from == me })
                    put("nicknames", s.prefs.count { (k, v) -> k.first == me && v.containsKey("nickname") })
                })
                put("messages", buildJsonObject {
                    put("sent", s.messages.count { it.from == me })
                    put("received", s.messages.count { it.to == me })
                    put("retention_days", 90)
                })
                put("presence", buildJsonObject {
                    put("stored", s.presence.containsKey(me))
                    s.lastSeen[me]?.let { put("last_seen", Instant.ofEpochMilli(it).toString()) }
                })
                put("devices", buildJsonObject { put("devices", signIns(me).size) })
                put("reports", buildJsonObject { put("filed", s.reports.count { it.by == me }) })
            }.toString())
        }
    }

    route("GET", "/api/v1/privacy/export") { call ->
        signed(call) { me ->
            val user = accounts.byId(me)!!
            call.json(buildJsonObject {
                put("account", buildJsonObject { put("user_id", me); put("name", user.name); put("email", user.email) })
                put("friends", buildJsonArray { s.friends[me].orEmpty().forEach { (id, since) -> add(buildJsonObject { put("user_id", id); put("since", since.toString()) }) } })
                put("blocked", buildJsonArray { s.blocks.keys.filter { it.first == me }.forEach { add(JsonPrimitive(it.second)) } })
                put("messages", buildJsonArray {
                    s.messages.filter { it.from == me || it.to == me }.forEach { m ->
                        add(buildJsonObject { put("from", m.from); put("to", m.to); put("text", m.text); put("created_at", m.at.toString()) })
                    }
                })
                put("reports", buildJsonArray { s.reports.filter { it.by == me }.forEach { add(buildJsonObject { put("user_id", it.user); put("reason", it.reason) }) } })
            }.toString())
        }
    }

    route("POST", "/api/v1/privacy/erase") { call ->
        val categories = (call.apiBody()?.get("categories") as? JsonArray)?.map { (it as? JsonPrimitive)?.content }
        val known = setOf("friends", "messages", "sync", "ai", "presence", "ratings")
        if (categories == null || categories.any { it !in known }) return@route call.apiError(400, "invalid_category")
        signed(call) { me ->
            if ("friends" in categories) {
                s.friends.remove(me)?.keys?.forEach { s.friends[it]?.remove(me) }
                s.requests.keys.removeIf { it.first == me || it.second == me }
                s.blocks.keys.removeIf { it.first == me }
                s.prefs.keys.removeIf { it.first == me }
                s.invites.removeIf { it.from == me }
                s.me.remove(me)
            }
            if ("messages" in categories) s.messages.removeIf { it.from == me }
            if ("presence" in categories) { s.presence.remove(me); s.lastSeen.remove(me) }
            call.respond(204)
        }
    }
}
