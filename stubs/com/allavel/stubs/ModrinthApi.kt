// Stand-in (not part of the launcher) for the Modrinth API under `allavel.modrinth.baseUrl`: the /v2 calls the
// launcher's ModrinthClient makes for search, projects, versions, hash lookups and update checks, and the file
// downloads the versions point at (on https://cdn.modrinth.com, served through [StandInStorage]). It starts empty; a
// test publishes projects and releases ([publish], [release]), whose jars are built here (a fabric.mod.json naming
// the project, or a META-INF/mods.toml or neoforge.mods.toml for a Forge or NeoForge release), or a modpack release carrying the `.mrpack` it is given, and whose hashes and sizes are computed from
// those bytes; a release of a resource pack, data pack or shader project is a `.zip` pack of its kind built here
// (pack.mcmeta with assets/ or data/, or a shaders/ folder). A release carries the changelog it is given. Searches
// and version lists filter what has been published.
package com.allavel.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ModrinthApi {
    class Project(val id: String, val slug: String, val title: String, val type: String, val description: String) {
        val versions = CopyOnWriteArrayList<Version>()
        /** Its own categories (a test adds them), listed after its releases' loaders. */
        val categories = CopyOnWriteArrayList<String>()
        /** Its gallery's image URLs (a test adds them), none featured. */
        val gallery = CopyOnWriteArrayList<String>()
    }

    class Version(
        val id: String, val project: Project, val number: String, val gameVersions: List<String>, val loaders: List<String>,
        val requires: List<Project>, val published: Instant, val fileName: String, val bytes: ByteArray, val changelog: String = "",
    ) {
        val sha1: String = hex("SHA-1", bytes)
        val sha512: String = hex("SHA-512", bytes)
        val url: String get() = "https://cdn.modrinth.com/data/${project.id}/versions/$id/$fileName"
    }

    internal val projects = CopyOnWriteArrayList<Project>()
    private val counter = AtomicInteger()

    /** The file downloads served, by file name, in order. */
    val downloads: MutableList<String> = CopyOnWriteArrayList()

    private fun newId(prefix: Char): String = prefix + counter.incrementAndGet().toString(36).padStart(7, '0')

    /** Adds a project ([id] given where the launcher names a project by its Modrinth id); its slug is also its mod id in the jars of its releases. */
    fun publish(slug: String, title: String, type: String = "mod", description: String = "$title for Minecraft.", id: String? = null): Project =
        Project(id ?: newId('P'), slug, title, type, description).also { projects += it }

    /**
     * Adds a release of [slug] whose jar requires the projects named in [requires], or whose file is the `.mrpack` [pack],
     * or, for a resource pack, data pack or shader project, the `.zip` pack of its kind; later releases are newer.
     */
    fun release(slug: String, number: String, gameVersions: List<String>, loaders: List<String>, requires: List<String> = emptyList(), pack: ByteArray? = null, changelog: String = ""): Version {
        val project = project(slug) ?: error("unknown project $slug")
        val packDir = mapOf("resourcepack" to "assets/", "datapack" to "data/", "shader" to "shaders/")[project.type]
        val fileName = "$slug-$number." + if (pack != null) "mrpack" else if (packDir != null) "zip" else "jar"
        return Version(newId('V'), project, number, gameVersions, loaders, requires.map { project(it) ?: error("unknown project $it") },
            Instant.ofEpochSecond(1_700_000_000L + counter.get()), fileName,
            pack ?: packDir?.let { packZip(it, "${project.title} $number") } ?: modJar(slug, project.title, number, requires, loaders), changelog).also { project.versions += it }
    }

    internal fun project(idOrSlug: String): Project? = projects.firstOrNull { it.id == idOrSlug || it.slug == idOrSlug }
    private fun version(id: String): Version? = projects.flatMap { it.versions }.firstOrNull { it.id == id }
    internal fun byHash(hash: String): Version? = projects.flatMap { it.versions }.firstOrNull { it.sha1 == hash || it.sha512 == hash }

    private fun Project.json(): JsonObject = buildJsonObject {
        put("id", id); put("slug", slug); put("project_type", type); put("title", title); put("description", description)
        put("body", description); put("client_side", "required"); put("server_side", "optional")
        put("categories", strings((versions.flatMap { it.loaders } + categories).distinct()))
        put("loaders", strings(versions.flatMap { it.loaders }.distinct()))
        put("game_versions", strings(versions.flatMap { it.gameVersions }.distinct()))
        put("downloads", 0); put("followers", 0)
        putJsonArray("gallery") { gallery.forEach { addJsonObject { put("url", it); put("featured", false) } } }
    }

    private fun Version.json(): JsonObject = buildJsonObject {
        put("id", id); put("project_id", project.id); put("name", "${project.title} $number"); put("version_number", number)
        put("version_type", "release"); put("date_published", published.toString()); put("changelog", changelog)
        put("game_versions", strings(gameVersions)); put("loaders", strings(loaders)); put("downloads", 0)
        putJsonArray("dependencies") { requires.forEach { addJsonObject { put("project_id", it.id); put("dependency_type", "required") } } }
        putJsonArray("files") {
            addJsonObject {
                putJsonObject("hashes") { put("sha1", sha1); put("sha512", sha512) }
                put("url", url); put("filename", fileName); put("primary", true); put("size", bytes.size)
            }
        }
    }

    /** Newest first, filtered by the loaders and game versions given (empty = any). */
    internal fun Project.matching(loaders: List<String>, games: List<String>): List<Version> =
        versions.filter { v -> (loaders.isEmpty() || v.loaders.any { it in loaders }) && (games.isEmpty() || v.gameVersions.any { it in games }) }
            .sortedByDescending { it.published }

    internal fun install(server: StubServer) {
        server.route("GET", "/modrinth/v2/project/([^/]+)") { call ->
            val p = project(call.groups[0]) ?: return@route notFound(call)
            call.json(p.json().toString())
        }
        server.route("GET", "/modrinth/v2/project/([^/]+)/members") { call ->
            project(call.groups[0]) ?: return@route notFound(call)
            call.json("[]")
        }
        server.route("GET", "/modrinth/v2/project/([^/]+)/version") { call ->
            val p = project(call.groups[0]) ?: return@route notFound(call)
            val list = p.matching(jsonList(call.query["loaders"]), jsonList(call.query["game_versions"]))
            call.json(JsonArray(list.map { it.json() }).toString())
        }
        server.route("GET", "/modrinth/v2/projects") { call ->
            call.json(JsonArray(jsonList(call.query["ids"]).mapNotNull { project(it)?.json() }).toString())
        }
        server.route("GET", "/modrinth/v2/version/([^/]+)") { call ->
            val v = version(call.groups[0]) ?: return@route notFound(call)
            call.json(v.json().toString())
        }
        server.route("GET", "/modrinth/v2/versions") { call ->
            call.json(JsonArray(jsonList(call.query["ids"]).mapNotNull { version(it)?.json() }).toString())
        }
        server.route("POST", "/modrinth/v2/version_files") { call ->
            val body = Json.parseToJsonElement(call.text).jsonObject
            call.json(buildJsonObject { strings(body, "hashes").forEach { h -> byHash(h)?.let { put(h, it.json()) } } }.toString())
        }
        server.route("POST", "/modrinth/v2/version_files/update") { call ->
            val body = Json.parseToJsonElement(call.text).jsonObject
            val loaders = strings(body, "loaders")
            val games = strings(body, "game_versions")
            call.json(buildJsonObject {
                strings(body, "hashes").forEach { h ->
                    byHash(h)?.project?.matching(loaders, games)?.firstOrNull()?.let { put(h, it.json()) }
                }
            }.toString())
        }
        server.route("GET", "/modrinth/v2/search") { call ->
            val words = words(call.query["query"])
            val facets = call.query["facets"]?.let { Json.parseToJsonElement(it).jsonArray.map { inner -> inner.jsonArray.map { f -> f.jsonPrimitive.content } } }.orEmpty()
            val hits = projects.filter { p ->
                p.mentions(words) && facets.all { any -> any.any { facet(p, it) } }
            }
            val offset = call.query["offset"]?.toIntOrNull() ?: 0
            val limit = call.query["limit"]?.toIntOrNull() ?: 10
            call.json(buildJsonObject {
                putJsonArray("hits") {
                    hits.drop(offset).take(limit).forEach { p ->
                        addJsonObject {
                            put("project_id", p.id); put("slug", p.slug); put("project_type", p.type); put("title", p.title)
                            put("description", p.description); put("author", "stand-in")
                            put("categories", strings((p.versions.flatMap { it.loaders } + p.categories).distinct()))
                            put("versions", strings(p.versions.flatMap { it.gameVersions }.distinct()))
                        }
                    }
                }
                put("offset", offset); put("limit", limit); put("total_hits", hits.size)
            }.toString())
        }
        val file = Regex("/data/([^/]+)/versions/([^/]+)/([^/]+)")
        StandInStorage.serve("cdn.modrinth.com") { call ->
            val (project, id, name) = file.matchEntire(call.exchange.requestURI.rawPath)?.destructured ?: return@serve notFound(call)
            val v = version(id)?.takeIf { it.project.id == project && it.fileName == name } ?: return@serve notFound(call)
            downloads += v.fileName
            call.respond(200, v.bytes, "application/java-archive")
        }
    }

    /** The words of a search [query], lower case. */
    internal fun words(query: String?): List<String> = query.orEmpty().lowercase().split(' ').filter { it.isNotBlank() }

    /** True when each of [words] is in the project's slug, title or description. */
    internal fun Project.mentions(words: List<String>): Boolean = "$slug $title $description".lowercase().let { text -> words.all { it in text } }

    private fun facet(p: Project, facet: String): Boolean {
        val (key, value) = facet.substringBefore(':') to facet.substringAfter(':')
        return when (key) {
            "project_type" -> p.type == value
            "versions" -> p.versions.any { value in it.gameVersions }
            "categories" -> p.versions.any { value in it.loaders } || value in p.categories
            else -> true
        }
    }

    private fun notFound(call: StubServer.Call) = call.json("""{"error":"not_found","description":"not found"}""", 404)

    companion object {
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, ModrinthApi>())

        /** The Modrinth stand-in installed on [server]. */
        fun of(server: StubServer): ModrinthApi = byServer.getOrPut(server) { ModrinthApi() }

        /**
         * A mod jar holding only its descriptors, naming the mod [id] and the mods it [requires]: for [loaders] naming
         * Forge or NeoForge, META-INF/mods.toml or neoforge.mods.toml; a fabric.mod.json unless those are its only loaders.
         */
        fun modJar(id: String, name: String, version: String, requires: List<String> = emptyList(), loaders: List<String> = emptyList()): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { z ->
                if (loaders.isEmpty() || loaders.any { l -> FORGE_LIKE.none { it.first == l } }) {
                    z.putNextEntry(ZipEntry("fabric.mod.json"))
                    val depends = requires.joinToString(",") { "\"$it\":\"*\"" }
                    z.write("""{"schemaVersion":1,"id":"$id","name":"$name","version":"$version","depends":{$depends}}""".toByteArray())
                    z.closeEntry()
                }
                for ((loader, descriptor, required) in FORGE_LIKE) {
                    if (loader !in loaders) continue
                    z.putNextEntry(ZipEntry("META-INF/$descriptor"))
                    val depends = requires.joinToString("") {
                        "[[dependencies.$id]]\nmodId=\"$it\"\n$required\nversionRange=\"*\"\nside=\"BOTH\"\n"
                    }
                    z.write(("modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"All rights reserved\"\n" +
                        "[[mods]]\nmodId=\"$id\"\nversion=\"$version\"\ndisplayName=\"$name\"\n$depends").toByteArray())
                    z.closeEntry()
                }
            }
            return out.toByteArray()
        }

        /** A pack zip holding its [dir] (assets/, data/ or shaders/) and, but for a shader pack, a pack.mcmeta naming it by [description]. */
        private fun packZip(dir: String, description: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry(dir)); z.closeEntry()
                if (dir != "shaders/") {
                    z.putNextEntry(ZipEntry("pack.mcmeta"))
                    z.write("""{"pack":{"pack_format":15,"description":"$description"}}""".toByteArray())
                    z.closeEntry()
                }
            }
            return out.toByteArray()
        }

        /** Forge-like loaders: the descriptor each reads, and how it marks a dependency required. */
        private val FORGE_LIKE = listOf(Triple("forge", "mods.toml", "mandatory=true"), Triple("neoforge", "neoforge.mods.toml", "type=\"required\""))

        private fun hex(algorithm: String, bytes: ByteArray) =
            MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

        private fun strings(list: List<String>) = JsonArray(list.map(::JsonPrimitive))
        private fun strings(o: JsonObject, key: String): List<String> =
            (o[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        private fun jsonList(text: String?): List<String> =
            text?.let { Json.parseToJsonElement(it).jsonArray.map { e -> e.jsonPrimitive.content } }.orEmpty()
    }
}

fun StubServer.installModrinth() = ModrinthApi.of(this).install(this)
