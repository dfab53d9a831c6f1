// Stand-in (not part of the launcher) for the product API's shared instances, `/v1/shared-instances*`, as
// features/sharedinstances' SharedInstancesClient calls it: shares, their access, the blob store, published
// versions and channels, members (beta opt-in, rating, play reports), analytics. Every call but the summary
// needs an Allavel bearer token (AllavelAuthApi.kt). Link and public access admit anyone with the code; friends-only
// access admits the owner's friends in the Friends stand-in (FriendsApi.kt, same server): all of them, or those
// listed on the share.
package com.allavel.stubs

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val BLOB_CAP = 52_428_800L

private class SharedVersionRecord(
    val number: Int,
    @Volatile var channel: String,
    val changelog: String,
    val manifest: JsonObject,
    val createdAt: Instant,
) {
    val files: List<JsonObject> get() = manifest["files"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    val modCount: Int get() = files.count { it.apiString("path")?.startsWith("mods/") == true }
    val sizeBytes: Long get() = files.sumOf { it["size"]?.jsonPrimitive?.longOrNull ?: 0L }
}

private class SharedMemberRecord(val userId: String, val joinedAt: Instant) {
    @Volatile var betaTester = false
    @Volatile var rating: Int? = null
}

private class PlayRecord(val userId: String, val version: Int, val crashed: Boolean, val at: Instant)

private class ShareRecord(val code: String, val owner: AllavelStubUser, val social: SocialData) {
    @Volatile var name = ""
    @Volatile var icon: String? = null
    @Volatile var access = "link"
    @Volatile var friends: JsonElement? = null
    @Volatile var serverLink: String? = null
    @Volatile var requiredVersion: Int? = null
    @Volatile var revoked = false
    val blobs = ConcurrentHashMap<String, ByteArray>()
    val versions = CopyOnWriteArrayList<SharedVersionRecord>()
    val members = ConcurrentHashMap<String, SharedMemberRecord>()
    val joins = CopyOnWriteArrayList<Instant>()
    val plays = CopyOnWriteArrayList<PlayRecord>()

    fun isOwner(u: AllavelStubUser?) = u != null && u.id == owner.id

    /** Whether [u] may see the share's content under its current access. */
    fun allowed(u: AllavelStubUser?): Boolean = when {
        u == null -> false
        isOwner(u) -> true
        access == "link" || access == "public" -> true
        access == "friends" -> (friends == JsonPrimitive("all") || (friends as? JsonArray)?.contains(JsonPrimitive(u.id)) == true) &&
            synchronized(social) { social.areFriends(owner.id, u.id) }
        else -> false
    }

    val latestStable: SharedVersionRecord? get() = versions.lastOrNull { it.channel == "stable" }
    val latestBeta: SharedVersionRecord?
        get() = versions.lastOrNull { it.channel == "beta" }?.takeIf { it.number > (latestStable?.number ?: 0) }

    /** The version [u] is meant to run: beta testers get a newer beta, everyone else the latest stable. */
    fun latestFor(u: AllavelStubUser?): SharedVersionRecord? =
        if (u != null && members[u.id]?.betaTester == true) latestBeta ?: latestStable else latestStable
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun versionSummary(v: SharedVersionRecord) = buildJsonObject {
    put("version", v.number)
    put("channel", v.channel)
    put("changelog", v.changelog)
    put("file_count", v.files.size)
    put("mod_count", v.modCount)
    put("size_bytes", v.sizeBytes)
    put("created_at", v.createdAt.toString())
}

private fun versionJson(v: SharedVersionRecord) = buildJsonObject {
    put("version", v.number)
    put("channel", v.channel)
    put("changelog", v.changelog)
    put("mod_count", v.modCount)
    put("manifest", v.manifest)
}

fun StubServer.installSharedInstancesApi() {
    val shares = ConcurrentHashMap<String, ShareRecord>()
    val base = "/api/v1/shared-instances"
    val code = "([A-Za-z0-9]{8,16})"

    fun summary(s: ShareRecord, u: AllavelStubUser?): JsonObject {
        val shown = s.latestStable ?: s.versions.lastOrNull()
        val manifest = shown?.manifest
        val member = u?.let { s.members[it.id] }
        return buildJsonObject {
            put("code", s.code)
            put("url", "${url("api")}/i/${s.code}")
            put("name", s.name)
            put("icon", s.icon)
            put("access", s.access)
            put("owner", buildJsonObject { put("name", s.owner.name) })
            put("minecraft", manifest?.apiString("minecraft"))
            put("loader", manifest?.apiString("loader"))
            put("loader_version", manifest?.apiString("loader_version"))
            put("mod_count", shown?.modCount ?: 0)
            put("file_count", shown?.files?.size ?: 0)
            put("size_bytes", shown?.sizeBytes ?: 0L)
            put("latest_version", s.latestStable?.number)
            put("beta_version", s.latestBeta?.number)
            put("role", when { s.isOwner(u) -> "owner"; member != null -> "member"; else -> "none" })
            put("revoked", s.revoked)
            if (s.isOwner(u)) s.friends?.let { put("friends", it) }
            put("no_access", !s.allowed(u))
            put("beta_tester", member?.betaTester ?: false)
            put("server_link", s.serverLink)
            put("required_version", s.requiredVersion)
        }
    }

    /** The share behind the call's code for a signed-in caller, or null once an error was answered. */
    fun shareFor(call: StubServer.Call, need: String): Pair<ShareRecord, AllavelStubUser>? {
        val user = allavelUser(call) ?: return null.also { call.apiError(401, "unauthorized") }
        val s = shares[call.groups[0]] ?: return null.also { call.apiError(404, "not_found") }
        if (s.revoked) return null.also { call.apiError(410, "revoked") }
        val ok = when (need) {
            "owner" -> s.isOwner(user)
            "member" -> s.members.containsKey(user.id)
            else -> s.allowed(user)
        }
        if (!ok) return null.also { call.apiError(403, if (need == "member") "not_member" else "no_access") }
        return s to user
    }

    /** Applies {access, friends} as the client writes them; false when they are not valid. */
    fun setAccess(s: ShareRecord, body: JsonObject): Boolean {
        val access = body.apiString("access")
        if (access != "link" && access != "friends" && access != "public") return false
        val friends = body["friends"]
        if (access == "friends" && !(friends is JsonArray || (friends as? JsonPrimitive)?.contentOrNull == "all")) return false
        s.access = access
        s.friends = if (access == "friends") friends else null
        return true
    }

    route("POST", base) { call ->
        val user = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val name = body.apiString("name")?.trim().orEmpty()
        if (name.isEmpty() || name.length > 64) return@route call.apiError(400, "invalid_name")
        var s: ShareRecord
        do { s = ShareRecord(apiRandomId(10), user, social) } while (shares.putIfAbsent(s.code, s) != null)
        if (!setAccess(s, body)) {
            shares.remove(s.code)
            return@route call.apiError(400, "invalid_access")
        }
        s.name = name
        s.icon = body.apiString("icon")
        call.json(summary(s, user).toString(), 201)
    }

    // The summary may be read without a token (the launcher checks a pasted code with it).
    route("GET", "$base/$code") { call ->
        val s = shares[call.groups[0]] ?: return@route call.apiError(404, "not_found")
        if (s.revoked) return@route call.apiError(410, "revoked")
        call.json(summary(s, allavelUser(call)).toString())
    }

    route("PATCH", "$base/$code") { call ->
        val (s, user) = shareFor(call, "owner") ?: return@route
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if ("name" in body) {
            val name = body.apiString("name")?.trim().orEmpty()
            if (name.isEmpty() || name.length > 64) return@route call.apiError(400, "invalid_name")
            s.name = name
        }
        if ("server_link" in body) s.serverLink = body.apiString("server_link")?.trim()?.takeIf { it.isNotEmpty() }
        if ("required_version" in body) {
            val required = body["required_version"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull
            if (body["required_version"] !is JsonNull && (required == null || s.versions.none { it.number == required })) {
                return@route call.apiError(400, "unknown_version")
            }
            s.requiredVersion = required
        }
        call.json(summary(s, user).toString())
    }

    route("PUT", "$base/$code/access") { call ->
        val (s, user) = shareFor(call, "owner") ?: return@route
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        if (!setAccess(s, body)) return@route call.apiError(400, "invalid_access")
        call.json(summary(s, user).toString())
    }

    route("DELETE", "$base/$code") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        s.revoked = true
        call.respond(204)
    }

    // ---- blobs ----

    route("POST", "$base/$code/blobs/missing") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val asked = call.apiBody()?.get("sha256") as? JsonArray ?: return@route call.apiError(400, "invalid_request")
        val missing = asked.map { it.jsonPrimitive.content }.filter { !s.blobs.containsKey(it) }
        call.json(buildJsonObject { put("missing", JsonArray(missing.map(::JsonPrimitive))) }.toString())
    }

    route("PUT", "$base/$code/blobs/([0-9a-f]{64})") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val bytes = call.body
        if (bytes.size > BLOB_CAP) return@route call.apiError(413, "too_large")
        if (sha256Hex(bytes) != call.groups[1]) return@route call.apiError(400, "hash_mismatch")
        s.blobs[call.groups[1]] = bytes
        call.respond(204)
    }

    route("GET", "$base/$code/blobs/([0-9a-f]{64})") { call ->
        val (s, _) = shareFor(call, "read") ?: return@route
        val bytes = s.blobs[call.groups[1]] ?: return@route call.apiError(404, "not_found")
        call.respond(200, bytes, "application/octet-stream")
    }

    // ---- versions ----

    route("POST", "$base/$code/versions") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val manifest = body["manifest"] as? JsonObject ?: return@route call.apiError(400, "invalid_manifest")
        val files = (manifest["files"] as? JsonArray)?.map { it as? JsonObject ?: return@route call.apiError(400, "invalid_manifest") }
            ?: return@route call.apiError(400, "invalid_manifest")
        if (manifest.apiString("minecraft") == null || manifest.apiString("loader") == null) return@route call.apiError(400, "invalid_manifest")
        // A shipped file (no url) must have its blob uploaded first.
        val unsent = files.filter { it.apiString("url") == null }.map { it.apiString("sha256") }.filter { it == null || !s.blobs.containsKey(it) }
        if (unsent.isNotEmpty()) return@route call.apiError(400, "missing_blobs", "${unsent.size} blobs were not uploaded")
        val channel = body.apiString("channel") ?: "stable"
        if (channel != "stable" && channel != "beta") return@route call.apiError(400, "invalid_channel")
        val v = synchronized(s) {
            SharedVersionRecord(s.versions.size + 1, channel, body.apiString("changelog").orEmpty(), manifest, Instant.now())
                .also { s.versions += it }
        }
        call.json(versionSummary(v).toString(), 201)
    }

    route("GET", "$base/$code/versions") { call ->
        val (s, _) = shareFor(call, "read") ?: return@route
        call.json(buildJsonObject { put("items", JsonArray(s.versions.reversed().map(::versionSummary))) }.toString())
    }

    route("GET", "$base/$code/versions/latest") { call ->
        val (s, user) = shareFor(call, "read") ?: return@route
        val v = s.latestFor(user) ?: return@route call.json("null")
        val etag = "\"v${v.number}\""
        call.exchange.responseHeaders.add("ETag", etag)
        if (call.header("If-None-Match") == etag) return@route call.respond(304)
        call.json(versionJson(v).toString())
    }

    route("GET", "$base/$code/versions/([0-9]+)") { call ->
        val (s, _) = shareFor(call, "read") ?: return@route
        val v = s.versions.firstOrNull { it.number.toString() == call.groups[1] } ?: return@route call.apiError(404, "not_found")
        call.json(versionJson(v).toString())
    }

    route("POST", "$base/$code/versions/([0-9]+)/promote") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val v = s.versions.firstOrNull { it.number.toString() == call.groups[1] } ?: return@route call.apiError(404, "not_found")
        v.channel = "stable"
        call.json(versionSummary(v).toString())
    }

    // ---- members ----

    route("POST", "$base/$code/join") { call ->
        val (s, user) = shareFor(call, "read") ?: return@route
        if (!s.isOwner(user) && s.members.putIfAbsent(user.id, SharedMemberRecord(user.id, Instant.now())) == null) {
            s.joins += Instant.now()
        }
        call.json(summary(s, user).toString())
    }

    route("GET", "$base/$code/members") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val items = s.members.values.sortedBy { it.joinedAt }.map { m ->
            buildJsonObject {
                put("user_id", m.userId)
                put("name", allavelAccounts.byId(m.userId)?.name.orEmpty())
            }
        }
        call.json(buildJsonObject { put("items", JsonArray(items)) }.toString())
    }

    route("GET", "$base/$code/members/me") { call ->
        val (s, user) = shareFor(call, "member") ?: return@route
        val m = s.members.getValue(user.id)
        call.json(buildJsonObject { put("beta_tester", m.betaTester); put("rating", m.rating) }.toString())
    }

    route("DELETE", "$base/$code/members/me") { call ->
        val (s, user) = shareFor(call, "member") ?: return@route
        s.members.remove(user.id)
        call.respond(204)
    }

    route("PUT", "$base/$code/members/me/beta") { call ->
        val (s, user) = shareFor(call, "member") ?: return@route
        val beta = call.apiBody()?.get("beta")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            ?: return@route call.apiError(400, "invalid_request")
        s.members.getValue(user.id).betaTester = beta
        call.respond(204)
    }

    route("PUT", "$base/$code/members/me/rating") { call ->
        val (s, user) = shareFor(call, "member") ?: return@route
        val stars = call.apiBody()?.get("stars") ?: return@route call.apiError(400, "invalid_request")
        val value = if (stars is JsonNull) null else stars.jsonPrimitive.intOrNull?.takeIf { it in 1..5 }
            ?: return@route call.apiError(400, "invalid_rating")
        s.members.getValue(user.id).rating = value
        call.respond(204)
    }

    route("DELETE", "$base/$code/members/(user_[A-Za-z0-9]{10,64})") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        if (s.members.remove(call.groups[1]) == null) return@route call.apiError(404, "not_member")
        call.respond(204)
    }

    route("POST", "$base/$code/stats") { call ->
        val (s, user) = shareFor(call, "member") ?: return@route
        val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val version = body["version"]?.jsonPrimitive?.intOrNull?.takeIf { n -> s.versions.any { it.number == n } }
            ?: return@route call.apiError(400, "unknown_version")
        val crashed = body["crashed"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: return@route call.apiError(400, "invalid_request")
        s.plays += PlayRecord(user.id, version, crashed, Instant.now())
        call.respond(204)
    }

    // Counts over the last `days` days (1..90) from the joins, play reports and ratings held.
    route("GET", "$base/$code/analytics") { call ->
        val (s, _) = shareFor(call, "owner") ?: return@route
        val days = call.query["days"]?.toIntOrNull()?.coerceIn(1, 90) ?: 28
        val now = Instant.now()
        val since = now.minusSeconds(days * 86_400L)
        val plays = s.plays.filter { it.at >= since }
        fun players(d: Long) = s.plays.filter { it.at >= now.minusSeconds(d * 86_400) }.map { it.userId }.distinct().size
        val ratings = s.members.values.mapNotNull { it.rating }
        val week = { i: Instant ->
            val d = LocalDate.ofInstant(i, ZoneOffset.UTC)
            "%d-W%02d".format(d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
        }
        call.json(buildJsonObject {
            put("weeks", (days + 6) / 7)
            put("days", days)
            put("since", LocalDate.ofInstant(since, ZoneOffset.UTC).toString())
            put("until", LocalDate.ofInstant(now, ZoneOffset.UTC).toString())
            put("members", s.members.size)
            put("beta_testers", s.members.values.count { it.betaTester })
            put("installs_total", s.joins.size)
            put("installs", buildJsonArray {
                s.joins.filter { it >= since }.groupBy(week).toSortedMap().forEach { (w, list) ->
                    add(buildJsonObject { put("week", w); put("count", list.size) })
                }
            })
            put("players_7d", players(7))
            put("players_30d", players(30))
            put("versions", buildJsonArray {
                plays.groupBy { it.version }.toSortedMap().forEach { (n, list) ->
                    add(buildJsonObject {
                        put("version", n)
                        put("channel", s.versions.firstOrNull { it.number == n }?.channel)
                        put("sessions", list.size)
                        put("crashes", list.count { it.crashed })
                        put("players", list.map { it.userId }.distinct().size)
                    })
                }
            })
            put("rating", buildJsonObject {
                put("count", ratings.size)
                put("average", if (ratings.isEmpty()) null else ratings.average())
                put("histogram", buildJsonArray { (1..5).forEach { n -> add(JsonPrimitive(ratings.count { it == n })) } })
            })
        }.toString())
    }
}
