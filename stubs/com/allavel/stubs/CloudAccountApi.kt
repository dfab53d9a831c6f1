// Stand-in (not part of the launcher) for the account calls of the Allavel Cloud website API that features/cloud's
// AccountApi makes on `allavel.cloud.baseUrl`: the referral hub and code claims, the notification feed (written by
// what the account does here: keys made or revoked, referrals claimed), the AI and marketing-consent settings, and
// developer API keys (made with a secret shown once, listed by prefix, revoked).
package com.allavel.stubs

import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

class CloudAccountState {
    class Key(val id: String, val owner: String, val name: String, val prefix: String, val scopes: List<String>,
              val createdAt: String, val expiresAt: String?, @Volatile var status: String = "active")
    class Note(val id: String, val title: String, val body: String, val at: String, @Volatile var unread: Boolean = true)

    val keys = CopyOnWriteArrayList<Key>()
    val notes = ConcurrentHashMap<String, CopyOnWriteArrayList<Note>>()
    /** Settings per account: "ai" and "marketing". */
    val settings = ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>>()
    val codes = ConcurrentHashMap<String, String>()
    /** Who was referred by which account. */
    val referredBy = ConcurrentHashMap<String, String>()
    private val seq = AtomicLong()
    fun next() = seq.incrementAndGet()

    /** Whether the account's AI opt-in is on (it starts on). */
    fun aiEnabled(user: String) = settings[user]?.get("ai") != false

    fun notify(user: String, title: String, body: String) {
        notes.getOrPut(user) { CopyOnWriteArrayList() } += Note("n${next()}", title, body, Instant.now().toString())
    }
}

private val accountByServer = Collections.synchronizedMap(WeakHashMap<StubServer, CloudAccountState>())

val StubServer.cloudAccount: CloudAccountState get() = accountByServer.getOrPut(this) { CloudAccountState() }

fun StubServer.installCloudAccountApi() {
    val st = cloudAccount
    val p = "/cloud/api"
    fun code(user: String) = st.codes.getOrPut(user) { apiRandomId(8) }

    route("GET", "$p/referral") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val mine = code(u.id)
        val referred = st.referredBy.filterValues { it == u.id }.keys
        call.json(buildJsonObject {
            put("code", mine)
            put("shareUrl", "https://allavel.example/r/$mine")
            put("clicks", 0)
            put("signups", referred.size)
            put("pendingRewards", referred.size)
            put("rewardsEarnedCents", 0)
            put("rewardsPaidOutCents", 0)
            put("rewardPercent", 10)
            put("referredDiscountPercent", 10)
            st.referredBy[u.id]?.let { by -> put("referredBy", allavelAccounts.byId(by)?.email) }
            put("recent", buildJsonArray {
                referred.forEach { id -> add(buildJsonObject { put("masked_email", allavelAccounts.byId(id)?.email?.replaceBefore('@', "***")) }) }
            })
        }.toString())
    }

    route("POST", "$p/referral/claim") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val claimed = call.apiBody()?.apiString("code")
        val owner = st.codes.entries.firstOrNull { it.value.equals(claimed, ignoreCase = true) }?.key
        val error = when {
            owner == null -> "Unknown referral code"
            owner == u.id -> "You can't use your own referral code"
            st.referredBy.containsKey(u.id) -> "A referral code was already applied"
            else -> null
        }
        if (error != null) return@route call.json(buildJsonObject { put("ok", false); put("error", error) }.toString())
        st.referredBy[u.id] = owner!!
        st.notify(owner, "New referral", "${u.email} signed up with your code")
        call.json(buildJsonObject { put("ok", true); put("message", "Referral code applied") }.toString())
    }

    route("GET", "$p/v6/notifications") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val notes = st.notes[u.id].orEmpty().reversed()
        call.json(buildJsonObject {
            put("notifications", buildJsonArray {
                notes.forEach { n ->
                    add(buildJsonObject {
                        put("id", n.id); put("category", "account"); put("title", n.title); put("body", n.body)
                        put("timestamp", n.at); put("unread", n.unread)
                    })
                }
            })
            put("unreadCount", notes.count { it.unread })
        }.toString())
    }

    route("PATCH", "$p/v6/notifications") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val notes = st.notes[u.id].orEmpty()
        if (b.apiFlag("markAllRead")) notes.forEach { it.unread = false }
        else notes.firstOrNull { it.id == b.apiString("notificationId") }?.let { it.unread = false } ?: return@route call.apiError(404, "not_found")
        call.json("""{"ok":true}""")
    }

    fun setting(path: String, key: String, field: String) {
        route("GET", "$p/$path") { call ->
            val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            call.json(buildJsonObject { put(field, st.settings[u.id]?.get(key) ?: (key == "ai")) }.toString())
        }
        route("POST", "$p/$path") { call ->
            val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val value = (call.apiBody()?.get(field) as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
                ?: return@route call.apiError(422, "invalid_request", "$field must be true or false")
            st.settings.getOrPut(u.id) { ConcurrentHashMap() }[key] = value
            call.json("""{"ok":true}""")
        }
    }
    setting("v6/user/ai-settings", "ai", "enabled")
    setting("marketing-consent", "marketing", "optIn")

    fun keyJson(k: CloudAccountState.Key) = buildJsonObject {
        put("id", k.id); put("name", k.name); put("key_prefix", k.prefix)
        put("scopes", buildJsonArray { k.scopes.forEach { add(JsonPrimitive(it)) } })
        put("status", k.status); put("created_at", k.createdAt); k.expiresAt?.let { put("expires_at", it) }
    }

    route("GET", "$p/v1/keys") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject { put("keys", buildJsonArray { st.keys.filter { it.owner == u.id }.forEach { add(keyJson(it)) } }) }.toString())
    }

    route("POST", "$p/v1/keys") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val name = b.apiString("name")?.trim().orEmpty()
        val scopes = b["scopes"]?.jsonArray?.map { (it as JsonPrimitive).content }.orEmpty()
        if (name.isEmpty() || scopes.isEmpty()) return@route call.apiError(422, "invalid_request", "A name and at least one scope are needed")
        val days = (b["expires_in_days"] as? JsonPrimitive)?.intOrNull
        val token = "ak_live_" + apiRandomId(32)
        val now = Instant.now()
        val key = CloudAccountState.Key("key_${st.next()}", u.id, name, token.take(12), scopes, now.toString(),
            days?.let { now.plusSeconds(it * 86_400L).toString() })
        st.keys += key
        st.notify(u.id, "API key created", "The key \"$name\" (${key.prefix}…) was created")
        call.json(buildJsonObject { put("key", buildJsonObject { keyJson(key).forEach { (k, v) -> put(k, v) }; put("token", token) }) }.toString(), 201)
    }

    route("DELETE", "$p/v1/keys/([^/]+)") { call ->
        val u = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val key = st.keys.firstOrNull { it.owner == u.id && it.id == call.groups[0] } ?: return@route call.apiError(404, "not_found")
        key.status = "revoked"
        st.notify(u.id, "API key revoked", "The key \"${key.name}\" was revoked")
        call.respond(204)
    }
}
