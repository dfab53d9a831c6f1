// Stand-in for the launcher's website (not part of the launcher), the `allavel.site.baseUrl` host: the news feed
// (`/news.json`, built from the posts published to it) and the launcher update manifest (`/download/latest.json`
// and its detached signature `latest.json.sig`, served as they were published), and the MCP server at `/mcp`
// (JSON-RPC 2.0 `tools/call` of `search_mods` and `check_compatibility`, answered from the projects the Modrinth
// stand-in holds). The stand-in holds no signing key of the launcher's, so a manifest it serves can never pass
// the launcher's signature check.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Site {
    private val posts = CopyOnWriteArrayList<JsonObject>()
    private val downloads = ConcurrentHashMap<String, ByteArray>()

    /** Publishes a news post (the feed's post object: id, lang, title, date, summary, ...). */
    fun publish(post: JsonObject) {
        posts += post
    }

    /** Publishes a file under `/download/` (e.g. `latest.json` and `latest.json.sig`). */
    fun upload(name: String, bytes: ByteArray) {
        downloads[name] = bytes
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/site/news.json") { call ->
            call.json(buildJsonObject { put("version", 1); put("posts", JsonArray(posts.toList())) }.toString())
        }
        server.route("GET", "/site/download/([^/]+)") { call ->
            val bytes = downloads[call.groups[0]]
            if (bytes == null) call.json("""{"error":"not_found"}""", 404) else call.respond(200, bytes, "application/octet-stream")
        }
        server.route("POST", "/site/mcp") { call ->
            val rpc = Json.parseToJsonElement(call.text).jsonObject
            val params = rpc["params"] as? JsonObject ?: JsonObject(emptyMap())
            val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
            val projects = ModrinthApi.of(server).projects
            fun ModrinthApi.Project.fits() = versions.any { args.str("minecraft_version") in it.gameVersions && args.str("loader") in it.loaders }
            val structured = when ((rpc["method"] as? JsonPrimitive)?.content to params.str("name")) {
                "tools/call" to "search_mods" -> {
                    val words = args.str("query").lowercase().split(' ').filter { it.isNotBlank() }
                    val hits = projects.filter { p -> p.type == "mod" && p.fits() && words.all { it in "${p.slug} ${p.title} ${p.description}".lowercase() } }
                    buildJsonObject {
                        putJsonArray("items") {
                            hits.take(args["limit"]?.jsonPrimitive?.intOrNull ?: 10).forEach { p ->
                                addJsonObject { put("source", "modrinth"); put("id", p.id); put("slug", p.slug); put("title", p.title) }
                            }
                        }
                    }
                }
                "tools/call" to "check_compatibility" -> buildJsonObject {
                    putJsonArray("results") {
                        (args["mods"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.forEach { ref ->
                            val p = projects.firstOrNull { it.id == ref || it.slug == ref }
                            addJsonObject {
                                put("input", ref); put("title", p?.title ?: ref); put("compatible", p?.fits() == true)
                                putJsonArray("incompatible_with") { }
                            }
                        }
                    }
                }
                else -> null
            }
            call.json(buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", rpc["id"] ?: JsonNull)
                if (structured == null) putJsonObject("error") { put("code", -32601); put("message", "Unknown method or tool") }
                else putJsonObject("result") {
                    putJsonArray("content") { addJsonObject { put("type", "text"); put("text", structured.toString()) } }
                    put("structuredContent", structured)
                }
            }.toString())
        }
    }

    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    companion object {
        internal val sites = Collections.synchronizedMap(WeakHashMap<StubServer, Site>())

        /** The site stand-in installed on [server]. */
        fun of(server: StubServer): Site = sites.getValue(server)
    }
}

fun StubServer.installSite() {
    Site().also { Site.sites[this] = it }.install(this)
}
