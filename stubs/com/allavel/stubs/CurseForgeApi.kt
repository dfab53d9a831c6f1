// Stand-in (not part of the launcher) for the CurseForge proxy on the product API (`allavel.curseforge.baseUrl`,
// the launcher's core/curseforge/CurseForgeApi under `/v1/curseforge`): mod search, mod and file lookups. It starts
// empty; a test adds mods and files ([addMod], [addFile]), whose jars are built here (or whose zip it gives) and whose SHA-1 and length are
// computed from those bytes (and the fingerprint lookup matches them by CurseForge's fingerprint). Their download URLs name
// CurseForge's CDN (edge.forgecdn.net), whose files this stand-in serves through [StandInStorage]; searches and file lists filter what has been added.
// A mod's file index lists each file under every game version it names but loader tags, and a file's changelog is
// the HTML it was added with.
package com.allavel.stubs

import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Keeps added mods and their files in memory and answers CurseForge-shaped routes and CDN
 * downloads from them; the JSON it builds carries only some of the fields CurseForge's own API
 * returns, so a mod here has no gameId, logo or downloadCount.
 */
class CurseForgeProxy {
    class Mod(val id: Int, val slug: String, val name: String, val classId: Int, val summary: String, val author: String) {
        val files = CopyOnWriteArrayList<File>()

        /** Screenshot URLs, in order. */
        val screenshots = CopyOnWriteArrayList<String>()
    }

    class File(
        val id: Int, val mod: Mod, val fileName: String, val gameVersions: List<String>, val requires: List<Mod>,
        val bytes: ByteArray, val url: String, val changelog: String,
    ) {
        val sha1: String = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val fingerprint: Long = fingerprint(bytes)
    }

    private val mods = CopyOnWriteArrayList<Mod>()
    private val ids = AtomicInteger(1000)

    /** Adds a mod of class [classId] (6 = mods); the Modrinth stand-in names its authors "stand-in" too. */
    fun addMod(slug: String, name: String, classId: Int = 6, summary: String = "$name for Minecraft.", author: String = "stand-in"): Mod =
        Mod(ids.incrementAndGet(), slug, name, classId, summary, author).also { mods += it }

    /** Adds a file of [slug] (a mod jar, or the zip [zip] such as a map); [gameVersions] mixes versions and loader tags, as CurseForge lists them. */
    fun addFile(slug: String, version: String, gameVersions: List<String>, requires: List<String> = emptyList(), url: String? = null, zip: ByteArray? = null, changelog: String = ""): File {
        val mod = mods.first { it.slug == slug }
        val fileName = "$slug-$version." + if (zip != null) "zip" else "jar"
        // A mod jar names its loaders as the file's tags do (a Forge file's holds META-INF/mods.toml).
        val loaders = gameVersions.filter(::isLoaderTag).map { it.lowercase() }
        val id = ids.incrementAndGet()
        return File(id, mod, fileName, gameVersions, requires.map { r -> mods.first { it.slug == r } }, zip ?: ModrinthApi.modJar(slug, mod.name, version, loaders = loaders),
            url ?: "https://edge.forgecdn.net/files/${id / 1000}/${id % 1000}/$fileName", changelog).also { mod.files += it }
    }

    private fun mod(id: Int?): Mod? = mods.firstOrNull { it.id == id }
    private fun file(id: Int?): File? = mods.flatMap { it.files }.firstOrNull { it.id == id }

    private fun File.json(): JsonObject = buildJsonObject {
        // Every file is reported as releaseType 1 (release) and fileStatus 4 (approved), whereas
        // CurseForge reports each file's own type and status.
        put("id", id); put("modId", mod.id); put("displayName", fileName); put("fileName", fileName); put("releaseType", 1)
        put("fileStatus", 4); put("fileDate", "2024-01-01T00:00:${"%02d".format(id % 60)}Z"); put("fileLength", bytes.size)
        put("downloadUrl", url); put("isAvailable", true)
        put("fileFingerprint", fingerprint)
        // Only the SHA-1 hash (algo 1) is listed; CurseForge's files commonly list an MD5 hash
        // (algo 2) beside it.
        putJsonArray("hashes") { addJsonObject { put("value", sha1); put("algo", 1) } }
        put("gameVersions", JsonArray(gameVersions.map(::JsonPrimitive)))
        putJsonArray("dependencies") { requires.forEach { addJsonObject { put("modId", it.id); put("relationType", 3) } } }
    }

    private fun Mod.json(): JsonObject = buildJsonObject {
        put("id", id); put("name", name); put("slug", slug); put("summary", summary); put("classId", classId)
        putJsonArray("authors") { addJsonObject { put("name", author) } }
        // The website link always uses the mc-mods path, whatever the class; CurseForge's links
        // use the class's own path, such as modpacks for a modpack.
        putJsonObject("links") { put("websiteUrl", "https://www.curseforge.com/minecraft/mc-mods/$slug") }
        putJsonArray("screenshots") { screenshots.forEachIndexed { i, url -> addJsonObject { put("id", i + 1); put("title", "$name $i"); put("url", url); put("thumbnailUrl", url) } } }
        put("latestFiles", JsonArray(files.map { it.json() }))
        putJsonArray("latestFilesIndexes") {
            files.forEach { f ->
                f.gameVersions.filterNot(::isLoaderTag).forEach { v ->
                    addJsonObject {
                        put("gameVersion", v); put("fileId", f.id); put("filename", f.fileName); put("releaseType", 1)
                        LOADERS.entries.firstOrNull { (_, tag) -> f.gameVersions.any { it.equals(tag, true) } }?.let { put("modLoader", it.key) }
                    }
                }
            }
        }
    }

    private fun File.matches(gameVersion: String?, loader: Int?): Boolean =
        (gameVersion == null || gameVersion in gameVersions) &&
            (loader == null || LOADERS[loader]?.let { tag -> gameVersions.any { it.equals(tag, true) } } == true)

    private fun page(items: List<JsonObject>, index: Int, pageSize: Int, total: Int) = buildJsonObject {
        put("data", JsonArray(items))
        putJsonObject("pagination") { put("index", index); put("pageSize", pageSize); put("resultCount", items.size); put("totalCount", total) }
    }

    internal fun install(server: StubServer) {
        val root = "/curseforge/v1/curseforge"
        fingerprintRoute(server, root)
        for (host in listOf("edge.forgecdn.net", "mediafilez.forgecdn.net")) StandInStorage.serve(host) { call ->
            val url = "https://$host${call.exchange.requestURI.rawPath}"
            val f = mods.flatMap { it.files }.firstOrNull { it.url.replace(" ", "%20") == url } ?: return@serve notFound(call)
            call.respond(200, f.bytes, "application/java-archive")
        }
        server.route("GET", "$root/mods/search") { call ->
            val q = call.query
            // Each word of searchFilter must appear in the slug, name or summary, and gameId is
            // not checked; CurseForge's own search matches more loosely and takes sortField and
            // sortOrder, which this stub ignores, keeping the order in which mods were added.
            val words = q["searchFilter"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            val loader = q["modLoaderType"]?.toIntOrNull()
            val hits = mods.filter { m ->
                (q["classId"]?.toIntOrNull()?.let { it == m.classId } ?: true) &&
                    words.all { it in "${m.slug} ${m.name} ${m.summary}".lowercase() } &&
                    (q["gameVersion"] == null && loader == null || m.files.any { it.matches(q["gameVersion"], loader) })
            }
            val index = q["index"]?.toIntOrNull() ?: 0
            // Any pageSize is taken here; CurseForge's own API caps it at 50 and refuses an index
            // plus pageSize above 10000.
            val size = q["pageSize"]?.toIntOrNull() ?: 20
            call.json(page(hits.drop(index).take(size).map { it.json() }, index, size, hits.size).toString())
        }
        server.route("GET", "$root/mods/(\\d+)") { call ->
            val m = mod(call.groups[0].toInt()) ?: return@route notFound(call)
            call.json(buildJsonObject { put("data", m.json()) }.toString())
        }
        server.route("POST", "$root/mods") { call ->
            val wanted = Json.parseToJsonElement(call.text).jsonObject["modIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.int }
            call.json(buildJsonObject { put("data", JsonArray(wanted.mapNotNull { mod(it)?.json() })) }.toString())
        }
        server.route("GET", "$root/mods/(\\d+)/files") { call ->
            val m = mod(call.groups[0].toInt()) ?: return@route notFound(call)
            val list = m.files.filter { it.matches(call.query["gameVersion"], call.query["modLoaderType"]?.toIntOrNull()) }
            val index = call.query["index"]?.toIntOrNull() ?: 0
            val size = call.query["pageSize"]?.toIntOrNull() ?: 50
            call.json(page(list.drop(index).take(size).map { it.json() }, index, size, list.size).toString())
        }
        server.route("GET", "$root/mods/(\\d+)/files/(\\d+)") { call ->
            val f = file(call.groups[1].toInt())?.takeIf { it.mod.id == call.groups[0].toInt() } ?: return@route notFound(call)
            call.json(buildJsonObject { put("data", f.json()) }.toString())
        }
        server.route("GET", "$root/mods/(\\d+)/files/(\\d+)/changelog") { call ->
            val f = file(call.groups[1].toInt())?.takeIf { it.mod.id == call.groups[0].toInt() } ?: return@route notFound(call)
            call.json(buildJsonObject { put("data", f.changelog) }.toString())
        }
        server.route("POST", "$root/mods/files") { call ->
            val wanted = Json.parseToJsonElement(call.text).jsonObject["fileIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.int }
            call.json(buildJsonObject { put("data", JsonArray(wanted.mapNotNull { file(it)?.json() })) }.toString())
        }
    }

    private fun fingerprintRoute(server: StubServer, root: String) {
        server.route("POST", "$root/fingerprints/432") { call ->
            val asked = Json.parseToJsonElement(call.text).jsonObject["fingerprints"]?.jsonArray.orEmpty().map { it.jsonPrimitive.long }
            val matches = asked.mapNotNull { f -> mods.flatMap { it.files }.firstOrNull { it.fingerprint == f } }
            call.json(buildJsonObject {
                putJsonObject("data") {
                    put("isCacheBuilt", true)
                    put("exactMatches", JsonArray(matches.map { f -> buildJsonObject { put("id", f.mod.id); put("file", f.json()); put("latestFiles", JsonArray(f.mod.files.map { it.json() })) } }))
                    put("exactFingerprints", JsonArray(matches.map { JsonPrimitive(it.fingerprint) }))
                    put("unmatchedFingerprints", JsonArray((asked - matches.map { it.fingerprint }.toSet()).map(::JsonPrimitive)))
                }
            }.toString())
        }
    }

    private fun notFound(call: StubServer.Call) =
        call.json("""{"error":{"code":"curseforge_not_found","message":"not found"}}""", 404)

    companion object {
        /** CurseForge's `modLoaderType` ids and the tags files list for them. */
        private val LOADERS = mapOf(1 to "Forge", 4 to "Fabric", 5 to "Quilt", 6 to "NeoForge")

        /** Whether [tag], one of a file's game versions, is a loader tag rather than a game version. */
        private fun isLoaderTag(tag: String) = LOADERS.values.any { it.equals(tag, true) }

        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, CurseForgeProxy>())

        /** CurseForge's file fingerprint: MurmurHash2 (seed 1) over the bytes less tabs, line breaks and spaces. */
        fun fingerprint(bytes: ByteArray): Long {
            val data = bytes.filter { it != 9.toByte() && it != 10.toByte() && it != 13.toByte() && it != 32.toByte() }
            val m = 0x5bd1e995
            var h = 1 xor data.size
            var i = 0
            while (i + 4 <= data.size) {
                var k = (data[i].toInt() and 0xff) or ((data[i + 1].toInt() and 0xff) shl 8) or
                    ((data[i + 2].toInt() and 0xff) shl 16) or ((data[i + 3].toInt() and 0xff) shl 24)
                k *= m; k = k xor (k ushr 24); k *= m
                h *= m; h = h xor k
                i += 4
            }
            val rest = data.size - i
            if (rest >= 3) h = h xor ((data[i + 2].toInt() and 0xff) shl 16)
            if (rest >= 2) h = h xor ((data[i + 1].toInt() and 0xff) shl 8)
            if (rest >= 1) { h = h xor (data[i].toInt() and 0xff); h *= m }
            h = h xor (h ushr 13); h *= m; h = h xor (h ushr 15)
            return h.toLong() and 0xffffffffL
        }

        /** The CurseForge stand-in installed on [server]. */
        fun of(server: StubServer): CurseForgeProxy = byServer.getOrPut(server) { CurseForgeProxy() }
    }
}

fun StubServer.installCurseForge() = CurseForgeProxy.of(this).install(this)
