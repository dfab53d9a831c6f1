// Stand-in (not part of the launcher) for the relay's public HTTP API under `allavel.relay.baseUrl`: the community
// directory of listed servers (filtered by tag and search), the relay regions, and the pack record a server
// advertises, looked up by its address; and the tunnel grants it gives signed-in launchers (their Allavel bearer
// token checked against the account stand-in), which send them to the tunnel relay node a test names in [Relay.node].
// It starts empty; a test lists servers with [Relay.list] and regions with [Relay.regions].
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Relay {
    class Listed(
        val id: String, val title: String, val address: String, val tags: List<String>, val description: String,
        val packCode: String?, val listed: Boolean, val online: Boolean, val players: Int, val region: String,
    )

    class Region(val id: String, val name: String, val country: String, val host: String, val healthy: Boolean)

    /** A grant handed out: the account it belongs to, what the launcher asked for, and the node and token given. */
    class Grant(val userId: String, val serverId: String, val displayName: String, val name: String?, val tunnelId: String, val token: String, val node: String)

    val servers: MutableList<Listed> = CopyOnWriteArrayList()
    val regions: MutableList<Region> = CopyOnWriteArrayList()
    val grants: MutableList<Grant> = CopyOnWriteArrayList()

    /** The tunnel relay node (`host:port`, without TLS) grants send launchers to; none until a test starts one. */
    @Volatile var node: String? = null

    fun list(
        title: String, address: String, tags: List<String> = emptyList(), description: String = "", packCode: String? = null,
        listed: Boolean = true, online: Boolean = true, players: Int = 0, region: String = "fra",
    ): Listed = Listed("t${servers.size + 1}", title, address, tags, description, packCode, listed, online, players, region).also { servers += it }

    internal fun install(server: StubServer) {
        server.route("GET", "/relay/api/v1/directory") { call ->
            val tag = call.query["tag"]
            val text = call.query["q"].orEmpty()
            val hits = servers.filter { s ->
                s.listed && (tag == null || tag in s.tags) &&
                    (text.isEmpty() || s.title.contains(text, true) || s.description.contains(text, true))
            }.take(call.query["limit"]?.toIntOrNull() ?: 100)
            call.json(buildJsonObject {
                putJsonArray("servers") {
                    for (s in hits) addJsonObject {
                        put("id", s.id); put("title", s.title); put("description", s.description)
                        putJsonArray("tags") { s.tags.forEach { add(it) } }
                        put("pack_code", s.packCode); put("edition", "java"); put("address", s.address)
                        put("region", s.region); put("online", s.online); put("players_online", s.players)
                    }
                }
            }.toString())
        }
        server.route("GET", "/relay/api/v1/regions") { call ->
            call.json(buildJsonObject {
                putJsonArray("regions") {
                    for (r in regions) addJsonObject {
                        put("id", r.id); put("name", r.name); put("country", r.country); put("host", r.host); put("healthy", r.healthy)
                    }
                }
            }.toString())
        }
        server.route("GET", "/relay/api/v1/servers/lookup") { call ->
            val host = call.query["host"].orEmpty().lowercase().substringBefore(':').trimEnd('.')
            val s = servers.firstOrNull { it.address.lowercase().substringBefore(':') == host }
                ?: return@route call.json("""{"error":"not_found"}""", 404)
            call.json(buildJsonObject { put("title", s.title); put("pack_code", s.packCode); put("listed", s.listed) }.toString())
        }
        server.route("POST", "/relay/api/v1/launcher/tunnels") { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            val serverId = body.apiString("server_id") ?: return@route call.apiError(400, "invalid_request")
            val name = body.apiString("name")
            if (name != null && grants.any { it.name == name && (it.userId != user.id || it.serverId != serverId) }) {
                return@route call.apiError(409, "name_taken")
            }
            val at = node ?: return@route call.apiError(503, "no_node", "No relay node is up")
            // The same server of the same account keeps its tunnel id; each grant gets a fresh token.
            val tunnelId = grants.firstOrNull { it.userId == user.id && it.serverId == serverId }?.tunnelId ?: "tn${grants.size + 1}"
            val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val grant = Grant(user.id, serverId, body.apiString("display_name").orEmpty(), name, tunnelId, token, at).also { grants += it }
            call.json(buildJsonObject {
                put("tunnel_id", grant.tunnelId); put("token", grant.token); put("relay", at); put("tls", false)
                put("public_name", name?.let { "$it.relay.test" })
                put("region", body.apiString("region")?.takeIf { it != "auto" } ?: "local")
            }.toString())
        }
    }

    companion object {
        private val all: MutableMap<StubServer, Relay> = Collections.synchronizedMap(WeakHashMap())
        private val random = java.security.SecureRandom()

        fun of(server: StubServer): Relay = all.getOrPut(server) { Relay() }
    }
}

/** The relay's API: `GET /relay/api/v1/directory`, `/api/v1/regions`, `/api/v1/servers/lookup`; `POST /api/v1/launcher/tunnels`. */
fun StubServer.installRelay() = Relay.of(this).install(this)
