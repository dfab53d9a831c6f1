// Stand-in (not part of the launcher) for the Modrinth account calls under `allavel.modrinth.baseUrl` that the
// Collections feature makes with a personal access token: /v2/user (whose token it is), /v3/user/<id>/collections
// and /v3/collection/<id>. A test adds users (each with a token) and collections of project ids; private collections
// are shown only to their owner's token, as on Modrinth. The projects themselves come from [ModrinthApi].
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ModrinthCollectionsApi {
    class User(val id: String, val username: String, val token: String)
    class Collection(val id: String, val owner: User, val name: String, val private: Boolean, val projects: List<String>)

    private val users = CopyOnWriteArrayList<User>()
    private val collections = CopyOnWriteArrayList<Collection>()
    private val counter = AtomicInteger()

    private fun newId(prefix: Char) = prefix + counter.incrementAndGet().toString(36).padStart(7, '0')

    /** Adds a Modrinth user with a personal access token of its own. */
    fun addUser(username: String): User = User(newId('U'), username, "mrp_" + apiRandomId(32, "abcdefghijklmnopqrstuvwxyz0123456789")).also { users += it }

    /** Adds a collection of [projects] (Modrinth project ids) owned by [owner]. */
    fun addCollection(owner: User, name: String, projects: List<String>, private: Boolean = false): Collection =
        Collection(newId('C'), owner, name, private, projects).also { collections += it }

    /** The user of id or username [idOrName]. */
    fun user(idOrName: String): User? = users.firstOrNull { it.id == idOrName || it.username == idOrName }

    private fun caller(call: StubServer.Call): User? = call.header("Authorization")?.let { t -> users.firstOrNull { it.token == t } }

    private fun Collection.json(): JsonObject = buildJsonObject {
        put("id", id); put("user", owner.id); put("name", name); put("status", if (private) "private" else "listed")
        put("projects", JsonArray(projects.map(::JsonPrimitive)))
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/modrinth/v2/user") { call ->
            val user = caller(call) ?: return@route call.json("""{"error":"unauthorized","description":"bad token"}""", 401)
            call.json(buildJsonObject { put("id", user.id); put("username", user.username) }.toString())
        }
        server.route("GET", "/modrinth/v3/user/([^/]+)/collections") { call ->
            val owner = user(call.groups[0]) ?: return@route call.json("""{"error":"not_found","description":"no user"}""", 404)
            val self = caller(call)?.id == owner.id
            call.json(JsonArray(collections.filter { it.owner == owner && (self || !it.private) }.map { it.json() }).toString())
        }
        server.route("GET", "/modrinth/v3/collection/([^/]+)") { call ->
            val c = collections.firstOrNull { it.id == call.groups[0] }?.takeIf { !it.private || caller(call)?.id == it.owner.id }
                ?: return@route call.json("""{"error":"not_found","description":"no collection"}""", 404)
            call.json(c.json().toString())
        }
    }

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, ModrinthCollectionsApi>())

        /** The collections stand-in installed on [server]. */
        fun of(server: StubServer): ModrinthCollectionsApi = byServer.getOrPut(server) { ModrinthCollectionsApi() }
    }
}

fun StubServer.installModrinthCollections() = ModrinthCollectionsApi.of(this).install(this)
