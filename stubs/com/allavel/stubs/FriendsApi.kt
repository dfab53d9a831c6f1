// Stand-in (not part of the launcher) for the Allavel social API that features/friends' FriendsClient and
// SocialClient and AllavelApiClient's presence heartbeat call: friend codes, requests, friendships, blocks, per-friend
// prefs, the own profile card and showcase, presence, world invites, direct messages, waypoints, parties and play
// sessions. Callers are the accounts of the Allavel account stand-in (`allavelUser`); everything is kept in memory
// and every answer is computed from what was sent before.
package com.allavel.stubs

import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** The social data of one stand-in server; every access holds the object's lock. */
internal class SocialData {
    class Beat(val body: JsonObject, val at: Long, val since: Long)
    class Message(val id: String, val seq: Long, val from: String, val to: String, val kind: String,
                  val text: String, val shareCode: String?, val instance: String?, val at: Instant)
    class Invite(val id: String, val from: String, val to: String, val body: JsonObject, val at: Instant)
    class Waypoint(val id: String, val from: String, val to: String, val body: JsonObject, val at: Instant)
    class Party(val id: String, var leader: String, val at: Instant) {
        val members = LinkedHashMap<String, Instant>()
        val invited = LinkedHashMap<String, Instant>()
        var launch: JsonObject? = null
        var launchSeq = 0
    }
    class Session(val id: String, val host: String, val body: JsonObject, val startsAt: Instant, val at: Instant) {
        val rsvp = LinkedHashMap<String, String>()
    }
    class Report(val by: String, val user: String, val reason: String, val context: String?, val note: String?,
                 val messageId: String?, val blocked: Boolean)

    val codes = HashMap<String, String>()                       // user id -> friend code
    val me = HashMap<String, MutableMap<String, JsonElement>>()  // user id -> stored card fields
    val friends = HashMap<String, MutableMap<String, Instant>>() // user id -> friend id -> since
    val requests = LinkedHashMap<Pair<String, String>, Instant>() // (from, to)
    val blocks = LinkedHashMap<Pair<String, String>, Instant>()   // (blocker, blocked)
    val prefs = HashMap<Pair<String, String>, MutableMap<String, JsonElement>>()
    val presence = HashMap<String, Beat>()
    val lastSeen = HashMap<String, Long>()
    val messages = ArrayList<Message>()
    val readUpTo = HashMap<Pair<String, String>, Long>()          // (reader, friend) -> seq
    var seq = 0L
    val invites = ArrayList<Invite>()
    val waypoints = ArrayList<Waypoint>()
    val parties = LinkedHashMap<String, Party>()
    val sessions = LinkedHashMap<String, Session>()
    val reports = ArrayList<Report>()

    fun areFriends(a: String, b: String) = friends[a]?.containsKey(b) == true
    fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
    fun unfriend(a: String, b: String) { friends[a]?.remove(b); friends[b]?.remove(a) }

    companion object {
        const val ONLINE_MS = 150_000L
        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val PRIVACY = mapOf(
            "show_game" to true, "show_server" to true, "show_activity" to true, "invisible" to false,
            "show_bio" to true, "show_instances" to false, "show_servers_played" to false, "show_playtime" to false,
        )
    }
}

private val socialByServer = Collections.synchronizedMap(WeakHashMap<StubServer, SocialData>())

internal val StubServer.social: SocialData get() = socialByServer.getOrPut(this) { SocialData() }

private fun uuid() = UUID.randomUUID().toString()

private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

fun StubServer.installFriendsApi() {
    val s = social
    val accounts = allavelAccounts

    /** Runs [block] for the signed-in caller under the data lock; 401 without a live token. */
    fun signed(call: StubServer.Call, block: (me: String) -> Unit) {
        val user = allavelUser(call) ?: return call.apiError(401, "unauthorized")
        synchronized(s) { block(user.id) }
    }

    fun nameOf(id: String) = accounts.byId(id)?.name ?: ""
    fun userJson(id: String) = buildJsonObject { put("user_id", id); put("name", nameOf(id)) }
    fun codeOf(id: String) = s.codes.getOrPut(id) {
        generateSequence { apiRandomId(8, SocialData.CODE_ALPHABET) }.first { it !in s.codes.values }
    }
    fun privacy(id: String): Map<String, Boolean> =
        SocialData.PRIVACY.mapValues { (k, v) -> (s.me[id]?.get(k) as? JsonPrimitive)?.booleanOrNull ?: v }

    fun showcaseJson(id: String, forFriend: Boolean): JsonObject {
        val card = s.me[id].orEmpty()
        val p = privacy(id)
        return buildJsonObject {
            put("instances", if (!forFriend || p.getValue("show_instances")) card["showcase_instances"] ?: JsonArray(emptyList()) else JsonArray(emptyList()))
            put("servers_played", if (!forFriend || p.getValue("show_servers_played")) card["servers_played"] ?: JsonArray(emptyList()) else JsonArray(emptyList()))
            if (!forFriend || p.getValue("show_playtime")) card["playtime_hours"]?.let { put("playtime_hours", it) }
        }
    }

    fun meJson(id: String) = buildJsonObject {
        val card = s.me[id].orEmpty()
        put("user_id", id)
        put("name", nameOf(id))
        put("code", codeOf(id))
        card["bio"]?.let { put("bio", it) }
        put("favorite_servers", card["favorite_servers"] ?: JsonArray(emptyList()))
        card["mc_uuid"]?.let { put("mc_uuid", it) }
        put("privacy", buildJsonObject { privacy(id).forEach { (k, v) -> put(k, v) } })
        put("showcase", showcaseJson(id, forFriend = false))
    }

    /** [id]'s presence as a friend sees it: the last heartbeat, cut to what [id]'s privacy shows. */
    fun presenceJson(id: String): JsonObject {
        val p = privacy(id)
        val beat = s.presence[id]?.takeIf { System.currentTimeMillis() - it.at <= SocialData.ONLINE_MS && !p.getValue("invisible") }
        return buildJsonObject {
            if (beat == null) {
                put("status", "offline")
                if (!p.getValue("invisible")) s.lastSeen[id]?.let { put("last_seen", Instant.ofEpochMilli(it).toString()) }
                return@buildJsonObject
            }
            val b = beat.body
            val showGame = p.getValue("show_game")
            val status = b.apiString("status") ?: "online"
            put("status", if (status == "playing" && !(showGame && p.getValue("show_activity"))) "online" else status)
            put("in_launcher", b.apiString("client") == "launcher")
            put("online_since", Instant.ofEpochMilli(beat.since).toString())
            if (showGame && status == "playing") {
                b["game"]?.let { put("game", it) }
                b["instance"]?.let { put("instance", it) }
                b["pack"]?.let { put("pack", it) }
                if (b.bool("hosting") == true) put("hosting", true)
            }
            if (status == "playing" && (p.getValue("show_server") || b.bool("hosting") == true)) b["server"]?.let { put("server", it) }
        }
    }

    fun prefsJson(me: String, friend: String) = buildJsonObject {
        val p = s.prefs[me to friend].orEmpty()
        put("nickname", p["nickname"] ?: JsonNull)
        put("favorite", (p["favorite"] as? JsonPrimitive)?.booleanOrNull ?: false)
        put("muted", (p["muted"] as? JsonPrimitive)?.booleanOrNull ?: false)
    }

    fun friendJson(me: String, friend: String) = buildJsonObject {
        put("user_id", friend)
        put("name", nameOf(friend))
        put("since", s.friends[me]?.get(friend).toString())
        put("presence", presenceJson(friend))
        s.me[friend]?.get("mc_uuid")?.let { put("mc_uuid", it) }
        put("prefs", prefsJson(me, friend))
    }

    fun inviteJson(i: SocialData.Invite) = buildJsonObject {
        put("id", i.id)
        put("from", userJson(i.from))
        i.body.forEach { (k, v) -> if (k != "to") put(k, v) }
        put("created_at", i.at.toString())
    }

    // ---- Presence ----

    route("POST", "/api/v1/presence/heartbeat") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (body.apiString("status") !in setOf("online", "playing", "idle")) return@route call.apiError(400, "invalid_status")
        signed(call) { me ->
            val now = System.currentTimeMillis()
            val previous = s.presence[me]?.takeIf { now - it.at <= SocialData.ONLINE_MS }
            s.presence[me] = SocialData.Beat(body, now, previous?.since ?: now)
            s.lastSeen[me] = now
            call.respond(204)
        }
    }

    // ---- Overview, requests, friends, blocks ----

    route("GET", "/api/v1/friends") { call ->
        signed(call) { me ->
            call.json(buildJsonObject {
                put("me", meJson(me))
                put("friends", buildJsonArray { s.friends[me].orEmpty().keys.forEach { add(friendJson(me, it)) } })
                put("incoming", buildJsonArray {
                    s.requests.filterKeys { it.second == me }.forEach { (k, at) -> add(buildJsonObject { put("user", userJson(k.first)); put("created_at", at.toString()) }) }
                })
                put("outgoing", buildJsonArray {
                    s.requests.filterKeys { it.first == me }.forEach { (k, at) -> add(buildJsonObject { put("user", userJson(k.second)); put("created_at", at.toString()) }) }
                })
                put("invites", buildJsonArray { s.invites.filter { it.to == me }.forEach { add(inviteJson(it)) } })
                put("blocked", buildJsonArray { s.blocks.keys.filter { it.first == me }.forEach { add(userJson(it.second)) } })
            }.toString())
        }
    }

    route("POST", "/api/v1/friends/requests") { call ->
        signed(call) { me ->
            val code = call.apiBody()?.apiString("code")?.uppercase()?.filterNot { it == '-' }
                ?: return@signed call.apiError(400, "invalid_request")
            codeOf(me)
            val other = s.codes.entries.firstOrNull { it.value == code }?.key
                ?: return@signed call.apiError(404, "friend_code_not_found", "No one has this friend code")
            when {
                other == me -> return@signed call.apiError(400, "cannot_friend_self")
                s.blocked(me, other) -> return@signed call.apiError(403, "user_blocked")
                s.areFriends(me, other) -> return@signed call.apiError(409, "already_friends")
                (me to other) in s.requests -> return@signed call.apiError(409, "request_exists")
            }
            val status = if (s.requests.remove(other to me) != null) {
                val now = Instant.now()
                s.friends.getOrPut(me) { LinkedHashMap() }[other] = now
                s.friends.getOrPut(other) { LinkedHashMap() }[me] = now
                "accepted"
            } else {
                s.requests[me to other] = Instant.now()
                "pending"
            }
            call.json(buildJsonObject { put("status", status); put("user", userJson(other)) }.toString(), 201)
        }
    }

    route("POST", "/api/v1/friends/requests/([^/]+)/accept") { call ->
        signed(call) { me ->
            val from = call.groups[0]
            if (s.requests.remove(from to me) == null) return@signed call.apiError(404, "request_not_found")
            val now = Instant.now()
            s.friends.getOrPut(me) { LinkedHashMap() }[from] = now
            s.friends.getOrPut(from) { LinkedHashMap() }[me] = now
            call.respond(204)
        }
    }

    route("POST", "/api/v1/friends/requests/([^/]+)/decline") { call ->
        signed(call) { me ->
            if (s.requests.remove(call.groups[0] to me) == null) call.apiError(404, "request_not_found") else call.respond(204)
        }
    }

    route("DELETE", "/api/v1/friends/requests/([^/]+)") { call ->
        signed(call) { me ->
            if (s.requests.remove(me to call.groups[0]) == null) call.apiError(404, "request_not_found") else call.respond(204)
        }
    }

    fun block(me: String, other: String) {
        s.blocks[me to other] = Instant.now()
        s.unfriend(me, other)
        s.requests.remove(me to other)
        s.requests.remove(other to me)
    }

    route("POST", "/api/v1/friends/blocks") { call ->
        signed(call) { me ->
            val other = call.apiBody()?.apiString("user_id")?.takeIf { accounts.byId(it) != null && it != me }
                ?: return@signed call.apiError(404, "user_not_found")
            block(me, other)
            call.respond(204)
        }
    }

    route("DELETE", "/api/v1/friends/blocks/([^/]+)") { call ->
        signed(call) { me -> if (s.blocks.remove(me to call.groups[0]) == null) call.apiError(404, "not_blocked") else call.respond(204) }
    }

    route("PATCH", "/api/v1/friends/me") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val allowed = SocialData.PRIVACY.keys + setOf("bio", "favorite_servers", "mc_uuid", "showcase_instances", "servers_played", "playtime_hours")
        body.keys.firstOrNull { it !in allowed }?.let { return@route call.apiError(400, "unknown_field", it) }
        SocialData.PRIVACY.keys.firstOrNull { k -> body[k] != null && body.bool(k) == null }?.let { return@route call.apiError(400, "invalid_field", it) }
        signed(call) { me ->
            val card = s.me.getOrPut(me) { HashMap() }
            body.forEach { (k, v) -> if (v is JsonNull) card.remove(k) else card[k] = v }
            call.json(meJson(me).toString())
        }
    }

    route("DELETE", "/api/v1/friends/(user_[A-Za-z0-9]+)") { call ->
        signed(call) { me ->
            if (!s.areFriends(me, call.groups[0])) return@signed call.apiError(404, "not_friends")
            s.unfriend(me, call.groups[0])
            call.respond(204)
        }
    }

    route("PATCH", "/api/v1/friends/(user_[A-Za-z0-9]+)/prefs") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        signed(call) { me ->
            val friend = call.groups[0]
            if (!s.areFriends(me, friend)) return@signed call.apiError(403, "not_friends")
            val p = s.prefs.getOrPut(me to friend) { HashMap() }
            body.filterKeys { it in setOf("nickname", "favorite", "muted") }.forEach { (k, v) -> if (v is JsonNull) p.remove(k) else p[k] = v }
            call.json(prefsJson(me, friend).toString())
        }
    }

    route("GET", "/api/v1/friends/(user_[A-Za-z0-9]+)/profile") { call ->
        signed(call) { me ->
            val friend = call.groups[0]
            if (!s.areFriends(me, friend)) return@signed call.apiError(403, "not_friends")
            val card = s.me[friend].orEmpty()
            call.json(buildJsonObject {
                friendJson(me, friend).forEach { (k, v) -> put(k, v) }
                if (privacy(friend).getValue("show_bio")) card["bio"]?.let { put("bio", it) }
                put("favorite_servers", card["favorite_servers"] ?: JsonArray(emptyList()))
                put("mutual_friends", buildJsonArray {
                    s.friends[me].orEmpty().keys.filter { s.areFriends(friend, it) }.forEach { add(userJson(it)) }
                })
                put("showcase", showcaseJson(friend, forFriend = true))
            }.toString())
        }
    }

    // ---- World invites ----

    route("POST", "/api/v1/friends/invites") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val to = body.apiString("to") ?: return@route call.apiError(400, "invalid_request")
        if (body.apiString("address").isNullOrBlank() || body["game"] !is JsonObject) return@route call.apiError(400, "invalid_request")
        signed(call) { me ->
            if (to == me) return@signed call.apiError(400, "cannot_invite_self")
            if (!s.areFriends(me, to)) return@signed call.apiError(403, "not_friends")
            val invite = SocialData.Invite(uuid(), me, to, body, Instant.now())
            s.invites += invite
            call.json(buildJsonObject { put("invite", inviteJson(invite)) }.toString(), 201)
        }
    }

    route("DELETE", "/api/v1/friends/invites/([^/]+)") { call ->
        signed(call) { me ->
            if (!s.invites.removeIf { it.id == call.groups[0] && (it.to == me || it.from == me) }) call.apiError(404, "invite_not_found")
            else call.respond(204)
        }
    }

    // ---- Direct messages ----

    fun messageJson(m: SocialData.Message) = buildJsonObject {
        put("id", m.id); put("seq", m.seq); put("from", m.from); put("to", m.to); put("kind", m.kind)
        put("text", m.text)
        m.shareCode?.let { put("share_code", it) }
        m.instance?.let { put("instance", it) }
        put("created_at", m.at.toString())
    }

    fun unread(me: String): Map<String, Int> = s.messages
        .filter { it.to == me && it.seq > (s.readUpTo[me to it.from] ?: 0L) }
        .groupingBy { it.from }.eachCount()

    route("GET", "/api/v1/friends/messages") { call ->
        signed(call) { me ->
            val after = call.query["cursor"]?.toLongOrNull() ?: 0L
            val mine = s.messages.filter { (it.to == me || it.from == me) && it.seq > after }
            val page = mine.take(50)
            val counts = unread(me)
            call.json(buildJsonObject {
                put("messages", buildJsonArray { page.forEach { add(messageJson(it)) } })
                put("cursor", (page.lastOrNull()?.seq ?: after).toString())
                put("more", mine.size > page.size)
                put("unread", buildJsonObject { counts.forEach { (k, v) -> put(k, v) } })
                put("total_unread", counts.values.sum())
            }.toString())
        }
    }

    route("GET", "/api/v1/friends/messages/(user_[A-Za-z0-9]+)") { call ->
        signed(call) { me ->
            val friend = call.groups[0]
            if (!s.areFriends(me, friend)) return@signed call.apiError(403, "not_friends")
            val before = call.query["before"]?.let { id -> s.messages.firstOrNull { it.id == id }?.seq ?: return@signed call.apiError(404, "message_not_found") }
            val all = s.messages.filter { ((it.from == me && it.to == friend) || (it.from == friend && it.to == me)) && (before == null || it.seq < before) }
            val page = all.takeLast(50)
            call.json(buildJsonObject {
                put("messages", buildJsonArray { page.forEach { add(messageJson(it)) } })
                put("more", all.size > page.size)
            }.toString())
        }
    }

    route("POST", "/api/v1/friends/messages/(user_[A-Za-z0-9]+)/read") { call ->
        val upTo = call.apiBody()?.apiString("up_to") ?: return@route call.apiError(400, "invalid_request")
        signed(call) { me ->
            val friend = call.groups[0]
            val m = s.messages.firstOrNull { it.id == upTo && it.from == friend && it.to == me }
                ?: return@signed call.apiError(404, "message_not_found")
            s.readUpTo[me to friend] = maxOf(s.readUpTo[me to friend] ?: 0L, m.seq)
            call.respond(204)
        }
    }

    route("POST", "/api/v1/friends/messages/(user_[A-Za-z0-9]+)") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val kind = body.apiString("kind") ?: "text"
        val text = body.apiString("text").orEmpty()
        val shareCode = body.apiString("share_code")
        when {
            kind !in setOf("text", "setup_offer", "setup_request") -> return@route call.apiError(400, "invalid_kind")
            kind == "text" && (text.isBlank() || text.length > 2000) -> return@route call.apiError(400, "invalid_text")
            kind == "setup_offer" && shareCode.isNullOrBlank() -> return@route call.apiError(400, "invalid_request")
        }
        signed(call) { me ->
            val friend = call.groups[0]
            if (friend == me) return@signed call.apiError(400, "cannot_message_self")
            if (!s.areFriends(me, friend)) return@signed call.apiError(403, "not_friends")
            val m = SocialData.Message(uuid(), ++s.seq, me, friend, kind, text, shareCode, body.apiString("instance"), Instant.now())
            s.messages += m
            call.json(messageJson(m).toString(), 201)
        }
    }

    // Reports: of one message (message_id + reason), or of a user (user_id, reason, context, note?, message_id?, block?).
    route("POST", "/api/v1/friends/reports") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val reason = body.apiString("reason")?.takeIf { Regex("^[a-z_]{1,16}$").matches(it) } ?: return@route call.apiError(400, "invalid_reason")
        signed(call) { me ->
            val messageId = body.apiString("message_id")
            val message = messageId?.let { id -> s.messages.firstOrNull { it.id == id } ?: return@signed call.apiError(404, "message_not_found") }
            if (message != null && message.from == me) return@signed call.apiError(400, "cannot_report_own_message")
            if (message != null && message.to != me) return@signed call.apiError(404, "message_not_found")
            val user = body.apiString("user_id") ?: message?.from ?: return@signed call.apiError(400, "invalid_request")
            if (accounts.byId(user) == null || user == me) return@signed call.apiError(404, "user_not_found")
            if (message != null && message.from != user) return@signed call.apiError(400, "message_not_from_user")
            val alsoBlock = body.bool("block") == true
            if (alsoBlock) block(me, user)
            s.reports += SocialData.Report(me, user, reason, body.apiString("context"), body.apiString("note"), messageId, alsoBlock)
            call.json(buildJsonObject { put("status", "received"); put("blocked", alsoBlock) }.toString(), 201)
        }
    }

    // ---- Waypoints ----

    fun waypointJson(w: SocialData.Waypoint) = buildJsonObject {
        put("id", w.id)
        put("from", userJson(w.from))
        w.body.forEach { (k, v) -> if (k != "to") put(k, v) }
        put("created_at", w.at.toString())
    }

    route("GET", "/api/v1/friends/waypoints") { call ->
        signed(call) { me ->
            call.json(buildJsonObject {
                put("waypoints", buildJsonArray { s.waypoints.filter { it.to == me && s.areFriends(me, it.from) }.forEach { add(waypointJson(it)) } })
            }.toString())
        }
    }

    route("POST", "/api/v1/friends/waypoints") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val to = body.apiString("to")
        if (to == null || body.apiString("server").isNullOrBlank() || body.apiString("name").isNullOrBlank() ||
            listOf("x", "y", "z", "color").any { body.int(it) == null } || body.apiString("dimension") == null) {
            return@route call.apiError(400, "invalid_request")
        }
        signed(call) { me ->
            if (!s.areFriends(me, to)) return@signed call.apiError(403, "not_friends")
            val w = SocialData.Waypoint(uuid(), me, to, body, Instant.now())
            s.waypoints += w
            call.json(buildJsonObject { put("waypoint", waypointJson(w)) }.toString(), 201)
        }
    }

    route("DELETE", "/api/v1/friends/waypoints/([^/]+)") { call ->
        signed(call) { me ->
            if (!s.waypoints.removeIf { it.id == call.groups[0] && it.to == me }) call.apiError(404, "waypoint_not_found") else call.respond(204)
        }
    }

    // ---- Parties ----

    fun partyOf(me: String) = s.parties.values.firstOrNull { me in it.members }

    fun partyState(me: String) = buildJsonObject {
        val p = partyOf(me)
        put("party", p?.let { party ->
            buildJsonObject {
                put("id", party.id)
                put("leader_id", party.leader)
                put("members", buildJsonArray {
                    party.members.forEach { (id, at) -> add(buildJsonObject { put("user_id", id); put("name", nameOf(id)); put("joined_at", at.toString()) }) }
                })
                put("invited", buildJsonArray { party.invited.keys.forEach { add(userJson(it)) } })
                party.launch?.let { put("launch", it) }
                put("created_at", party.at.toString())
            }
        } ?: JsonNull)
        put("invites", buildJsonArray {
            s.parties.values.filter { me in it.invited }.forEach { party ->
                add(buildJsonObject {
                    put("party_id", party.id)
                    put("from", userJson(party.leader))
                    put("member_count", party.members.size)
                    put("created_at", party.invited.getValue(me).toString())
                })
            }
        })
    }

    fun leave(me: String, party: SocialData.Party) {
        party.members.remove(me)
        if (party.members.isEmpty()) s.parties.remove(party.id)
        else if (party.leader == me) party.leader = party.members.keys.first()
    }

    /** The party [call] names, for a member of it; answers 404 itself otherwise. */
    fun memberParty(call: StubServer.Call, me: String): SocialData.Party? {
        val party = s.parties[call.groups[0]]
        if (party == null || me !in party.members) { call.apiError(404, "party_not_found"); return null }
        return party
    }

    route("GET", "/api/v1/parties/current") { call -> signed(call) { me -> call.json(partyState(me).toString()) } }

    route("POST", "/api/v1/parties") { call ->
        signed(call) { me ->
            if (partyOf(me) != null) return@signed call.apiError(409, "in_other_party")
            val party = SocialData.Party(uuid(), me, Instant.now())
            party.members[me] = party.at
            s.parties[party.id] = party
            call.json(partyState(me).toString(), 201)
        }
    }

    route("POST", "/api/v1/parties/([^/]+)/invites") { call ->
        val to = call.apiBody()?.apiString("to") ?: return@route call.apiError(400, "invalid_request")
        signed(call) { me ->
            val party = memberParty(call, me) ?: return@signed
            when {
                to == me -> return@signed call.apiError(400, "cannot_invite_self")
                !s.areFriends(me, to) -> return@signed call.apiError(403, "not_friends")
                to in party.members -> return@signed call.apiError(409, "already_member")
                party.members.size + party.invited.size >= 8 -> return@signed call.apiError(409, "party_full")
            }
            party.invited[to] = Instant.now()
            call.json(partyState(me).toString())
        }
    }

    route("DELETE", "/api/v1/parties/([^/]+)/invites/(user_[A-Za-z0-9]+)") { call ->
        signed(call) { me ->
            val party = s.parties[call.groups[0]] ?: return@signed call.apiError(404, "party_not_found")
            val user = call.groups[1]
            // The leader withdraws an invite; the invited user declines their own.
            if (me != party.leader && me != user) return@signed call.apiError(403, "not_party_leader")
            if (party.invited.remove(user) == null) return@signed call.apiError(404, "invite_not_found")
            call.respond(204)
        }
    }

    route("POST", "/api/v1/parties/([^/]+)/join") { call ->
        signed(call) { me ->
            val party = s.parties[call.groups[0]] ?: return@signed call.apiError(404, "party_not_found")
            if (me in party.members) return@signed call.apiError(409, "already_member")
            if (party.invited.remove(me) == null) return@signed call.apiError(404, "invite_not_found")
            partyOf(me)?.let { return@signed call.apiError(409, "in_other_party") }
            party.members[me] = Instant.now()
            call.json(partyState(me).toString())
        }
    }

    route("POST", "/api/v1/parties/([^/]+)/leave") { call ->
        signed(call) { me ->
            val party = memberParty(call, me) ?: return@signed
            leave(me, party)
            call.respond(204)
        }
    }

    route("DELETE", "/api/v1/parties/([^/]+)/members/(user_[A-Za-z0-9]+)") { call ->
        signed(call) { me ->
            val party = memberParty(call, me) ?: return@signed
            if (party.leader != me) return@signed call.apiError(403, "not_party_leader")
            if (call.groups[1] !in party.members) return@signed call.apiError(404, "not_member")
            leave(call.groups[1], party)
            call.json(partyState(me).toString())
        }
    }

    route("POST", "/api/v1/parties/([^/]+)/launch") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (body["game"] !is JsonObject) return@route call.apiError(400, "invalid_request")
        signed(call) { me ->
            val party = memberParty(call, me) ?: return@signed
            if (party.leader != me) return@signed call.apiError(403, "not_party_leader")
            party.launchSeq++
            party.launch = buildJsonObject {
                put("seq", party.launchSeq)
                body.forEach { (k, v) -> put(k, v) }
                put("launched_at", Instant.now().toString())
            }
            call.json(partyState(me).toString())
        }
    }

    // ---- Play sessions ----

    fun sessionJson(x: SocialData.Session, me: String) = buildJsonObject {
        put("id", x.id)
        put("host", userJson(x.host))
        x.body.forEach { (k, v) -> if (k != "invitees") put(k, v) }
        put("created_at", x.at.toString())
        put("my_rsvp", if (me == x.host) "host" else x.rsvp[me] ?: "pending")
        put("counts", buildJsonObject {
            listOf("yes", "maybe", "no", "pending").forEach { a -> put(a, x.rsvp.values.count { it == a }) }
        })
        put("invitees", buildJsonArray {
            x.rsvp.forEach { (id, a) -> add(buildJsonObject { put("user", userJson(id)); put("rsvp", a) }) }
        })
    }

    route("GET", "/api/v1/friends/sessions") { call ->
        signed(call) { me ->
            val now = Instant.now()
            call.json(buildJsonObject {
                put("sessions", buildJsonArray {
                    s.sessions.values.filter { (it.host == me || me in it.rsvp) && it.startsAt.isAfter(now.minusSeconds(6 * 3600)) }
                        .sortedBy { it.startsAt }.forEach { add(sessionJson(it, me)) }
                })
            }.toString())
        }
    }

    route("POST", "/api/v1/friends/sessions") { call ->
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val title = body.apiString("title")?.trim()
        val startsAt = body.apiString("starts_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val invitees = (body["invitees"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        if (title.isNullOrEmpty() || invitees == null) return@route call.apiError(400, "invalid_request")
        if (startsAt == null || startsAt.isBefore(Instant.now())) return@route call.apiError(400, "session_time_invalid")
        signed(call) { me ->
            if (invitees.isEmpty() || invitees.any { !s.areFriends(me, it) }) return@signed call.apiError(403, "not_friends")
            val x = SocialData.Session(uuid(), me, body, startsAt, Instant.now())
            invitees.distinct().forEach { x.rsvp[it] = "pending" }
            s.sessions[x.id] = x
            call.json(sessionJson(x, me).toString(), 201)
        }
    }

    route("PUT", "/api/v1/friends/sessions/([^/]+)/rsvp") { call ->
        val answer = call.apiBody()?.apiString("rsvp")?.takeIf { it in setOf("yes", "maybe", "no") }
            ?: return@route call.apiError(400, "invalid_rsvp")
        signed(call) { me ->
            val x = s.sessions[call.groups[0]]?.takeIf { me in it.rsvp } ?: return@signed call.apiError(404, "session_not_found")
            x.rsvp[me] = answer
            call.json(sessionJson(x, me).toString())
        }
    }

    route("DELETE", "/api/v1/friends/sessions/([^/]+)") { call ->
        signed(call) { me ->
            val x = s.sessions[call.groups[0]] ?: return@signed call.apiError(404, "session_not_found")
            if (x.host != me) return@signed call.apiError(403, "not_session_host")
            s.sessions.remove(x.id)
            call.respond(204)
        }
    }
}
