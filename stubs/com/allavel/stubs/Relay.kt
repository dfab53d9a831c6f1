// Stand-in (not part of the launcher) for the relay's public HTTP API under `allavel.relay.baseUrl`: the community
// directory of listed servers (filtered by tag and search), the relay regions, and the pack record a server
// advertises, looked up by its address; and the tunnel grants it gives signed-in launchers (their Allavel bearer
// token checked against the account stand-in) and signed-out devices (their Ed25519 key registered under a device id,
// each request's signature checked with it), which send them to the tunnel relay node a test names in [Relay.node]
// (or hands over whole with [Relay.serve]). The owner of a granted tunnel (signed in) replaces its blocking rules
// (addresses and ranges, which that node then refuses) and reads and saves its directory listing; the directory
// answers the listed tunnels of a served node at their public port, with the servers a test lists.
// It starts empty; a test lists servers with [Relay.list] and regions with [Relay.regions].
package com.allavel.stubs

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Relay {
    class Listed(
        val id: String, val title: String, val address: String, val tags: List<String>, val description: String,
        val packCode: String?, val listed: Boolean, val online: Boolean, val players: Int, val region: String, val language: String? = null,
    )

    /** A tunnel's directory listing, as its owner saved it. */
    class Listing(val listed: Boolean, val title: String, val description: String, val tags: List<String>, val language: String?, val packCode: String?)

    class Region(val id: String, val name: String, val country: String, val host: String, val healthy: Boolean)

    /** A grant handed out: the account (or anonymous device id) it belongs to, what the launcher asked for, and the node and token given. */
    class Grant(
        val userId: String, val serverId: String, val displayName: String, val name: String?, val tunnelId: String, val token: String, val node: String,
        val region: String,
    )

    val servers: MutableList<Listed> = CopyOnWriteArrayList()
    val regions: MutableList<Region> = CopyOnWriteArrayList()
    val grants: MutableList<Grant> = CopyOnWriteArrayList()
    /** Per tunnel id: the addresses and ranges its owner blocked, and its listing. */
    val blocked: MutableMap<String, List<String>> = ConcurrentHashMap()
    val listings: MutableMap<String, Listing> = ConcurrentHashMap()

    /** Registered anonymous devices: device id to raw Ed25519 public key. */
    val devices: MutableMap<String, ByteArray> = ConcurrentHashMap()
    private val deviceIds = java.util.concurrent.atomic.AtomicInteger()

    /** The tunnel relay node (`host:port`, without TLS) grants send launchers to; none until a test starts one. */
    @Volatile var node: String? = null
    @Volatile private var served: TunnelRelay? = null

    /** Sends grants to [relay], which then refuses the players its tunnels' owners blocked; its listed tunnels join the directory. */
    fun serve(relay: TunnelRelay) {
        node = relay.address
        served = relay
        relay.blocked = { t -> grants.firstOrNull { it.token == t.opener }?.let { blocked[it.tunnelId] }.orEmpty() }
    }

    /** The served node's tunnel a tunnel id's latest grant opened. */
    private fun nodeTunnel(tunnelId: String): TunnelRelay.Tunnel? = grants.asReversed().filter { it.tunnelId == tunnelId }
        .firstNotNullOfOrNull { g -> served?.tunnels?.values?.firstOrNull { it.opener == g.token } }

    /** The saved listings of the served node's tunnels, at their public port, online while their owner is connected. */
    private fun listedTunnels(): List<Listed> = listings.mapNotNull { (id, l) ->
        val tunnel = nodeTunnel(id) ?: return@mapNotNull null
        Listed(id, l.title, "127.0.0.1:${tunnel.public.localPort}", l.tags, l.description, l.packCode, l.listed,
            tunnel.control != null, tunnel.players.get(), grants.last { it.tunnelId == id }.region, l.language)
    }

    fun list(
        title: String, address: String, tags: List<String> = emptyList(), description: String = "", packCode: String? = null,
        listed: Boolean = true, online: Boolean = true, players: Int = 0, region: String = "fra",
    ): Listed = Listed("t${servers.size + 1}", title, address, tags, description, packCode, listed, online, players, region).also { servers += it }

    internal fun install(server: StubServer) {
        server.route("GET", "/relay/api/v1/directory") { call ->
            val tag = call.query["tag"]
            val text = call.query["q"].orEmpty()
            val hits = (servers + listedTunnels()).filter { s ->
                s.listed && (tag == null || tag in s.tags) &&
                    (text.isEmpty() || s.title.contains(text, true) || s.description.contains(text, true))
            }.take(call.query["limit"]?.toIntOrNull() ?: 100)
            call.json(buildJsonObject {
                putJsonArray("servers") {
                    for (s in hits) addJsonObject {
                        put("id", s.id); put("title", s.title); put("description", s.description)
                        putJsonArray("tags") { s.tags.forEach { add(it) } }
                        put("language", s.language); put("pack_code", s.packCode); put("edition", "java"); put("address", s.address)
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
            grant(call, user.id, serverId, body, name)
        }
        server.route("GET", "/relay/api/v1/tunnels/([^/]+)/listing") { call ->
            val grant = owned(server, call) ?: return@route
            call.json(listingJson(listings[grant.tunnelId] ?: Listing(false, grant.displayName.take(48), "", emptyList(), null, null)))
        }
        server.route("PUT", "/relay/api/v1/tunnels/([^/]+)/listing") { call ->
            val grant = owned(server, call) ?: return@route
            val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            val tags = strings(body["tags"])?.takeIf { it.size <= 5 } ?: return@route call.apiError(400, "invalid_request")
            val listing = Listing((body["listed"] as? JsonPrimitive)?.booleanOrNull ?: false, body.apiString("title").orEmpty().trim(),
                body.apiString("description").orEmpty().trim(), tags, body.apiString("language"), body.apiString("pack_code"))
            if (listing.listed && listing.title.isEmpty()) return@route call.apiError(400, "title_required", "A listed server needs a title")
            if (listing.title.length > 48 || listing.description.length > 240) return@route call.apiError(400, "too_long")
            listings[grant.tunnelId] = listing
            call.json(listingJson(listing))
        }
        server.route("PUT", "/relay/api/v1/tunnels/([^/]+)/rules") { call ->
            val grant = owned(server, call) ?: return@route
            val rules = call.apiBody()?.let { strings(it["blocked"]) }?.takeIf { it.size <= 256 } ?: return@route call.apiError(400, "invalid_request")
            rules.firstOrNull { TunnelRelay.range(it) == null }?.let { return@route call.apiError(400, "invalid_rule", "Not an address or range: $it") }
            blocked[grant.tunnelId] = rules
            call.json(buildJsonObject { putJsonArray("blocked") { rules.forEach { add(it) } } }.toString())
        }
        server.route("POST", "/relay/api/v1/anon/register") { call ->
            val key = call.apiBody()?.apiString("public_key")?.let { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }
                ?.takeIf { it.size == 32 } ?: return@route call.apiError(400, "invalid_request")
            if (!signed(call, key)) return@route call.apiError(401, "bad_signature")
            val id = "dev${deviceIds.incrementAndGet()}"
            devices[id] = key
            call.json(buildJsonObject { put("device_id", id) }.toString())
        }
        server.route("POST", "/relay/api/v1/anon/tunnels") { call ->
            val device = call.header("X-Relay-Device")
            val key = device?.let { devices[it] } ?: return@route call.apiError(401, "unknown_device")
            if (!signed(call, key)) return@route call.apiError(401, "bad_signature")
            val body = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
            val serverId = body.apiString("server_id") ?: return@route call.apiError(400, "invalid_request")
            grant(call, device, serverId, body, null)
        }
    }

    private fun grant(call: StubServer.Call, userId: String, serverId: String, body: JsonObject, name: String?) {
        val at = node ?: return call.apiError(503, "no_node", "No relay node is up")
        // The same server of the same account (or device) keeps its tunnel id; each grant gets a fresh token.
        val tunnelId = grants.firstOrNull { it.userId == userId && it.serverId == serverId }?.tunnelId ?: "tn${grants.size + 1}"
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val region = body.apiString("region")?.takeIf { it != "auto" } ?: "local"
        val grant = Grant(userId, serverId, body.apiString("display_name").orEmpty(), name, tunnelId, token, at, region).also { grants += it }
        call.json(buildJsonObject {
            put("tunnel_id", grant.tunnelId); put("token", grant.token); put("relay", at); put("tls", false)
            put("public_name", name?.let { "$it.relay.test" }); put("region", region)
        }.toString())
    }

    /** The latest grant of the path's tunnel when it is the signed-in caller's; otherwise answers 401 or 404 and gives null. */
    private fun owned(server: StubServer, call: StubServer.Call): Grant? {
        val user = server.allavelUser(call) ?: return null.also { call.apiError(401, "unauthorized") }
        return grants.lastOrNull { it.tunnelId == call.groups[0] && it.userId == user.id } ?: null.also { call.apiError(404, "not_found", "No such tunnel") }
    }

    private fun strings(value: kotlinx.serialization.json.JsonElement?): List<String>? =
        (value as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return null }

    private fun listingJson(l: Listing) = buildJsonObject {
        put("listed", l.listed); put("title", l.title); put("description", l.description)
        putJsonArray("tags") { l.tags.forEach { add(it) } }; put("language", l.language); put("pack_code", l.packCode)
    }.toString()

    /** Checks the device's Ed25519 signature over method, raw path, timestamp, nonce and the body's SHA-256. */
    private fun signed(call: StubServer.Call, rawKey: ByteArray): Boolean {
        val canonical = listOf(
            "allavel-relay-device-v1", call.method.uppercase(), call.exchange.requestURI.rawPath,
            call.header("X-Relay-Timestamp") ?: return false, call.header("X-Relay-Nonce") ?: return false,
            MessageDigest.getInstance("SHA-256").digest(call.body).joinToString("") { "%02x".format(it) },
        ).joinToString("\n")
        val signature = runCatching { Base64.getUrlDecoder().decode(call.header("X-Relay-Signature").orEmpty()) }.getOrNull() ?: return false
        // X.509 SubjectPublicKeyInfo for Ed25519: a fixed 12-byte header, then the raw key.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + rawKey
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
        return runCatching {
            Signature.getInstance("Ed25519").run { initVerify(key); update(canonical.toByteArray(Charsets.UTF_8)); verify(signature) }
        }.getOrDefault(false)
    }

    companion object {
        private val all: MutableMap<StubServer, Relay> = Collections.synchronizedMap(WeakHashMap())
        private val random = java.security.SecureRandom()

        fun of(server: StubServer): Relay = all.getOrPut(server) { Relay() }
    }
}

/** The relay's API: `GET /relay/api/v1/directory`, `/api/v1/regions`, `/api/v1/servers/lookup`; `POST /api/v1/launcher/tunnels`,
 *  `/api/v1/anon/register`, `/api/v1/anon/tunnels`; `GET`/`PUT /api/v1/tunnels/<id>/listing`, `PUT /api/v1/tunnels/<id>/rules`. */
fun StubServer.installRelay() = Relay.of(this).install(this)
