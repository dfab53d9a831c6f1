// Stand-in (not part of the launcher) for the anyserver.pro directory under `allavel.anyserver.baseUrl`: the server
// list the Servers section browses (`/api/servers` with search, version, tag, online filter, sort and paging), one
// server by id and the site config (its categories and versions, computed from the servers held). It starts empty;
// a test lists servers with [AnyServer.add].
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AnyServer {
    class Entry(
        val id: Long, val name: String, val address: String, val port: Int?, val versions: List<String>,
        val tags: List<String>, val online: Boolean, val players: Int, val maxPlayers: Int, val votes: Int,
        val description: String, val created: Long,
    )

    val entries: MutableList<Entry> = CopyOnWriteArrayList()
    private val ids = AtomicLong(1000)

    /** Lists a Java server; later ones are more recent. */
    fun add(
        name: String, address: String, port: Int? = null, versions: List<String> = emptyList(), tags: List<String> = emptyList(),
        online: Boolean = true, players: Int = 0, maxPlayers: Int = 20, votes: Int = 0, description: String = "",
    ): Entry = Entry(ids.incrementAndGet(), name, address, port, versions, tags, online, players, maxPlayers, votes, description, ids.get())
        .also { entries += it }

    private fun Entry.json(): JsonObject = buildJsonObject {
        put("id", id); put("name", name); put("address", address); put("port", port)
        put("version", versions.joinToString(",")); put("category", tags.joinToString(","))
        putJsonArray("tags") { tags.forEach { add(it) } }
        put("votes", votes); put("edition", "Java"); put("server_description", description)
        put("is_online", if (online) 1 else 0); put("player_count", players); put("max_players", maxPlayers)
        put("created_at", "2024-01-01T00:00:00Z")
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/anyserver/api/servers") { call ->
            val q = call.query
            val search = q["search"].orEmpty().trim()
            val version = q["version"].orEmpty()
            val tag = q["tags"].orEmpty()
            val hits = entries.filter { e ->
                (q["game"] == null || q["game"] == "mc_java") &&
                    (search.isEmpty() || e.name.contains(search, true) || e.description.contains(search, true)) &&
                    (version.isEmpty() || version in e.versions) &&
                    (tag.isEmpty() || e.tags.any { it.equals(tag, true) }) &&
                    (q["hide_offline"] != "true" || e.online)
            }.sortedByDescending {
                when (q["sort"]) { "votes" -> it.votes.toLong(); "recent" -> it.created; else -> it.players.toLong() }
            }
            val limit = q["limit"]?.toIntOrNull() ?: 24
            val offset = q["offset"]?.toIntOrNull() ?: 0
            call.json(buildJsonObject {
                putJsonArray("servers") { hits.drop(offset).take(limit).forEach { add(it.json()) } }
                put("total", hits.size); put("limit", limit); put("offset", offset)
            }.toString())
        }
        server.route("GET", "/anyserver/api/servers/([0-9]+)") { call ->
            val entry = entries.firstOrNull { it.id.toString() == call.groups[0] }
                ?: return@route call.json("""{"error":"not_found"}""", 404)
            call.json(entry.json().toString())
        }
        server.route("GET", "/anyserver/api/config") { call ->
            call.json(buildJsonObject {
                putJsonArray("minecraft_categories") { entries.flatMap { it.tags }.distinct().forEach { add(it) } }
                putJsonArray("minecraft_versions") { entries.flatMap { it.versions }.distinct().forEach { add(it) } }
                putJsonArray("editions") { add("Java") }
            }.toString())
        }
    }

    companion object {
        private val all: MutableMap<StubServer, AnyServer> = Collections.synchronizedMap(WeakHashMap())

        fun of(server: StubServer): AnyServer = all.getOrPut(server) { AnyServer() }
    }
}

/** anyserver.pro: `GET /anyserver/api/servers`, `/api/servers/<id>`, `/api/config`. */
fun StubServer.installAnyServerApi() = AnyServer.of(this).install(this)
