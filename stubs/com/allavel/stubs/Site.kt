// Stand-in for the launcher's website (not part of the launcher), the `allavel.site.baseUrl` host: the news feed
// (`/news.json`, built from the posts published to it) and the launcher update manifest (`/download/latest.json`
// and its detached signature `latest.json.sig`, served as they were published). The stand-in holds no signing
// key of the launcher's, so a manifest it serves can never pass the launcher's signature check.
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
    }

    companion object {
        internal val sites = Collections.synchronizedMap(WeakHashMap<StubServer, Site>())

        /** The site stand-in installed on [server]. */
        fun of(server: StubServer): Site = sites.getValue(server)
    }
}

fun StubServer.installSite() {
    Site().also { Site.sites[this] = it }.install(this)
}
