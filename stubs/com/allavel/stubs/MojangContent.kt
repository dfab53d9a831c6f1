// Stand-in (not part of the launcher) for Mojang's launcher content host (`allavel.mojangContent.baseUrl`,
// features/home/MojangNews): the Java patch notes index (`/v2/javaPatchNotes.json`, built from the notes published
// to it, with an ETag so an unchanged index answers 304) and each note's body file (`/v2/<contentPath>`).
package com.allavel.stubs

import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MojangContent {
    private val entries = CopyOnWriteArrayList<JsonObject>()
    private val bodies = ConcurrentHashMap<String, String>()

    /** Publishes a patch note: its index entry (id, title, version, type, contentPath, date, ...) and its body. */
    fun publish(entry: JsonObject, body: String) {
        entries += entry
        (entry["contentPath"] as? JsonPrimitive)?.content?.let { bodies[it] = body }
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/mojangContent/v2/javaPatchNotes.json") { call ->
            val text = buildJsonObject { put("version", 2); put("entries", JsonArray(entries.toList())) }.toString()
            val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) } + "\""
            call.exchange.responseHeaders.add("ETag", etag)
            if (call.header("If-None-Match") == etag) call.respond(304) else call.json(text)
        }
        server.route("GET", "/mojangContent/v2/(.+)") { call ->
            val body = bodies[call.groups[0]] ?: return@route call.json("""{"error":"not_found"}""", 404)
            call.json(buildJsonObject { put("body", body) }.toString())
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, MojangContent>())

        /** The Mojang content stand-in installed on [server]. */
        fun of(server: StubServer): MojangContent = byServer.getOrPut(server) { MojangContent() }
    }
}

fun StubServer.installMojangContent() = MojangContent.of(this).install(this)
