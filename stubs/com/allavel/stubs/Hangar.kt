// Stand-in (not part of the launcher) for PaperMC's Hangar plugin API under `allavel.hangar.baseUrl`: the project
// search and a project's versions that a server's Content tab reads. It starts empty; a test publishes plugins and
// their versions ([Hangar.publish], [Hangar.release]), whose jars (a plugin.yml naming the plugin) are built here
// and whose sizes and SHA-256 are computed from those bytes. Download addresses name Hangar's CDN, as Hangar does;
// the CDN's files are served under `allavel.hangarCdn.baseUrl`, which the launcher downloads them from.
package com.allavel.stubs

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Keeps every project in memory with a single platform, whereas a Hangar project can list
 * downloads for several platforms; search and version lists are filtered from that memory on each
 * request.
 */
class Hangar {
    class Project(val slug: String, val name: String, val owner: String, val description: String, val platform: String) {
        val versions = CopyOnWriteArrayList<Version>()
        var downloads = 0L
    }

    class Version(val id: Long, val name: String, val channel: String, val gameVersions: List<String>, val fileName: String, val bytes: ByteArray)

    val projects: MutableList<Project> = CopyOnWriteArrayList()

    fun publish(slug: String, name: String, owner: String = "StandIn", description: String = "$name plugin", platform: String = "PAPER", downloads: Long = 0): Project =
        Project(slug, name, owner, description, platform).also { it.downloads = downloads; projects += it }

    /** Adds a version of [slug]; later versions are newer. */
    fun release(slug: String, name: String, gameVersions: List<String>, channel: String = "Release"): Version {
        val project = projects.first { it.slug == slug }
        val fileName = "${project.name.replace(" ", "")}-$name.jar"
        return Version(projects.sumOf { it.versions.size } + 1L, name, channel, gameVersions, fileName, pluginJar(project.name, name))
            .also { project.versions += it }
    }

    /**
     * Holds far fewer fields than a Hangar project record, which also carries such things as its
     * id, category and dates.
     */
    private fun Project.json(): JsonObject = buildJsonObject {
        put("name", name); put("description", description)
        putJsonObject("namespace") { put("owner", owner); put("slug", slug) }
        putJsonObject("stats") { put("downloads", downloads) }
        put("avatarUrl", null as String?)
    }

    private fun Version.json(project: Project): JsonObject = buildJsonObject {
        put("id", id); put("name", name)
        putJsonObject("channel") { put("name", channel) }
        putJsonObject("downloads") {
            putJsonObject(project.platform) {
                put("downloadUrl", "https://hangarcdn.papermc.io/plugins/${project.owner}/${project.slug}/versions/$name/${project.platform}/$fileName")
                putJsonObject("fileInfo") { put("name", fileName); put("sizeBytes", bytes.size); put("sha256Hash", McJars.hex("SHA-256", bytes)) }
            }
        }
        putJsonObject("platformDependencies") { putJsonArray(project.platform) { gameVersions.forEach { add(it) } } }
    }

    internal fun install(server: StubServer) {
        server.route("GET", "/hangar/api/v1/projects") { call ->
            val q = call.query
            val text = q["q"].orEmpty()
            // Only the -downloads sort is honoured; any other sort value, which Hangar does
            // accept, leaves projects in publish order.
            val hits = projects.filter { p ->
                (q["platform"] == null || p.platform == q["platform"]) &&
                    (text.isEmpty() || p.name.contains(text, true) || p.description.contains(text, true)) &&
                    (q["version"] == null || p.versions.any { q["version"] in it.gameVersions })
            }.let { list -> if (q["sort"] == "-downloads") list.sortedByDescending { it.downloads } else list }
            val limit = q["limit"]?.toIntOrNull() ?: 25
            val offset = q["offset"]?.toIntOrNull() ?: 0
            call.json(buildJsonObject {
                putJsonObject("pagination") { put("limit", limit); put("offset", offset); put("count", hits.size) }
                putJsonArray("result") { hits.drop(offset).take(limit).forEach { add(it.json()) } }
            }.toString())
        }
        server.route("GET", "/hangar/api/v1/projects/([^/]+)/versions") { call ->
            val q = call.query
            val project = projects.firstOrNull { it.slug.equals(call.groups[0], true) }
                ?: return@route call.json("""{"message":"Not found"}""", 404)
            val hits = project.versions.reversed().filter { v ->
                (q["platform"] == null || q["platform"] == project.platform) &&
                    (q["platformVersion"] == null || q["platformVersion"] in v.gameVersions) &&
                    (q["channel"] == null || q["channel"] == v.channel)
            }.take(q["limit"]?.toIntOrNull() ?: 10)
            call.json(buildJsonObject {
                // Pagination here gives only the count of versions returned after the limit, and
                // the offset parameter is ignored; Hangar's pagination reports limit, offset and
                // the total count.
                putJsonObject("pagination") { put("count", hits.size) }
                putJsonArray("result") { hits.forEach { add(it.json(project)) } }
            }.toString())
        }
    }

    internal fun installCdn(server: StubServer) {
        server.route("GET", "/hangarCdn/plugins/([^/]+)/([^/]+)/versions/([^/]+)/([^/]+)/([^/]+)") { call ->
            val (owner, slug, name, platform, file) = call.groups
            val project = projects.firstOrNull { it.owner == owner && it.slug == slug && it.platform == platform }
            val version = project?.versions?.firstOrNull { it.name == name && it.fileName == file }
                ?: return@route call.json("""{"message":"Not found"}""", 404)
            call.respond(200, version.bytes, "application/java-archive")
        }
    }

    companion object {
        private val all: MutableMap<StubServer, Hangar> = Collections.synchronizedMap(WeakHashMap())

        fun of(server: StubServer): Hangar = all.getOrPut(server) { Hangar() }

        /** A plugin jar: its plugin.yml and nothing else. */
        fun pluginJar(name: String, version: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("plugin.yml"))
                zip.write("name: ${name.replace(" ", "")}\nversion: $version\nmain: standin.${name.replace(" ", "")}\napi-version: '1.20'\n".toByteArray())
                zip.closeEntry()
            }
            return out.toByteArray()
        }
    }
}

/** Hangar: `GET /hangar/api/v1/projects`, `/api/v1/projects/<slug>/versions`. */
fun StubServer.installHangar() = Hangar.of(this).install(this)

/** Hangar's CDN: `GET /hangarCdn/plugins/<owner>/<slug>/versions/<version>/<platform>/<file>`. */
fun StubServer.installHangarCdn() = Hangar.of(this).installCdn(this)
