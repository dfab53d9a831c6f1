// Stand-in (not part of the launcher) for the product API's cloud sync, `/v1/sync*`, as features/cloudsync's
// SyncClient calls it: each Allavel account (bearer token, AllavelAuthApi.kt) has its own items, stored as
// sent and served back with a revision that every write raises. Writes are compare-and-set: `If-None-Match: *`
// creates only, `If-Match: "<rev>"` updates only that revision, anything else is answered 412 with the
// current item.
package com.allavel.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private class SyncRecord(
    val kind: String,
    val key: String,
    val revision: Long,
    val body: ByteArray,
    val device: String,
    val updatedAt: Instant,
) {
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }

    fun json() = buildJsonObject {
        put("kind", kind)
        put("key", key)
        put("revision", revision)
        put("sha256", sha256)
        put("size_bytes", body.size)
        put("device", device)
        put("updated_at", updatedAt.toString())
    }
}

private val SYNC_KINDS = setOf("instances", "settings", "skins", "profiles")
private const val SYNC_ITEM_CAP = 262_144

fun StubServer.installSyncApi() {
    // User id -> "kind/key" -> item.
    val store = ConcurrentHashMap<String, ConcurrentHashMap<String, SyncRecord>>()
    fun itemsOf(user: AllavelStubUser) = store.getOrPut(user.id) { ConcurrentHashMap() }
    val item = "/api/v1/sync/([a-z]+)/([A-Za-z0-9][A-Za-z0-9_.-]{0,63})"

    route("GET", "/api/v1/sync") { call ->
        val user = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val items = itemsOf(user).values.sortedWith(compareBy({ it.kind }, { it.key }))
        call.json(buildJsonObject {
            put("items", kotlinx.serialization.json.JsonArray(items.map { it.json() }))
            put("usage", buildJsonObject {
                put("bytes", items.sumOf { it.body.size.toLong() })
                put("items", items.size)
            })
        }.toString())
    }

    route("GET", item) { call ->
        val user = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val found = itemsOf(user)["${call.groups[0]}/${call.groups[1]}"] ?: return@route call.apiError(404, "not_found")
        call.exchange.responseHeaders.add("X-Sync-Revision", found.revision.toString())
        call.exchange.responseHeaders.add("ETag", "\"${found.revision}\"")
        call.respond(200, found.body)
    }

    route("PUT", item) { call ->
        val user = allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
        val (kind, key) = call.groups
        if (kind !in SYNC_KINDS) return@route call.apiError(400, "unknown_kind")
        val body = call.body
        if (body.size > SYNC_ITEM_CAP) return@route call.apiError(413, "too_large")
        if (call.apiBody() !is JsonObject) return@route call.apiError(400, "invalid_body")
        val ifMatch = call.header("If-Match")?.trim()?.removeSurrounding("\"")?.toLongOrNull()
        val createOnly = call.header("If-None-Match")?.trim() == "*"
        if (ifMatch == null && !createOnly) return@route call.apiError(428, "precondition_required")
        val items = itemsOf(user)
        val id = "$kind/$key"
        val stored = synchronized(items) {
            val current = items[id]
            val ok = if (createOnly) current == null else current != null && current.revision == ifMatch
            if (!ok) {
                null to current
            } else {
                val next = SyncRecord(kind, key, (current?.revision ?: 0L) + 1, body,
                    call.header("X-Sync-Device").orEmpty().take(64), Instant.now())
                items[id] = next
                next to current
            }
        }
        val (written, current) = stored
        if (written == null) {
            return@route call.json(buildJsonObject { put("current", current?.json() ?: JsonNull) }.toString(), 412)
        }
        call.json(written.json().toString())
    }
}
