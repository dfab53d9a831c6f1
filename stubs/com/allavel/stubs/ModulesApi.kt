// Stand-in for the product API's Modules Market (not part of the launcher): the catalog that the launcher's
// ModulesMarketClient reads under `allavel.api.baseUrl` - `GET /v1/modules` (search, category, sort, paging),
// `GET /v1/modules/<slug>`, `GET /v1/modules/<slug>/versions/<v>/download` (the package, with an
// `X-Content-SHA256` header computed from the bytes sent) and `GET /v1/presence?ids=`. It holds only what a
// test publishes ([ModulesMarket.publish] takes a module package and reads its module.json); each version's
// listed sha256 and size are those of the package as it was published.
package com.allavel.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ModulesMarket {
    class Version(val version: String, val manifest: JsonObject, val sha256: String, val size: Long, val seq: Long) {
        /** The bytes the download serves; a test may swap them after publishing ([replacePackage]). */
        @Volatile var bytes: ByteArray = ByteArray(0)
    }

    class Module(
        val slug: String,
        val category: String,
        val owner: String,
        val official: Boolean,
    ) {
        val versions = CopyOnWriteArrayList<Version>()
        @Volatile var downloads = 0
        val latest: Version get() = versions.last()
    }

    private val modules = ConcurrentHashMap<String, Module>()
    private val seq = AtomicLong()

    /** Owner ids whose presence reads live. */
    val online: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The `<slug>@<version>` of every package download asked for, in order. */
    val downloaded: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Publishes a module package (a zip with module.json at its root): a new module under its manifest id,
     * or a new version of it. Returns the slug.
     */
    fun publish(zip: ByteArray, category: String = "utility", owner: String = "dev-1", official: Boolean = false): String {
        val manifest = Json.parseToJsonElement(entry(zip, "module.json").decodeToString()).jsonObject
        val slug = manifest.getValue("id").jsonPrimitive.content
        val module = modules.computeIfAbsent(slug) { Module(slug, category, owner, official) }
        val version = Version(manifest.getValue("version").jsonPrimitive.content, manifest, sha256(zip), zip.size.toLong(), seq.incrementAndGet())
        version.bytes = zip
        module.versions.removeIf { it.version == version.version }
        module.versions += version
        return slug
    }

    /** Serves other bytes for a published version, its listed checksum unchanged (a package altered on the server). */
    fun replacePackage(slug: String, version: String, bytes: ByteArray) {
        modules.getValue(slug).versions.first { it.version == version }.bytes = bytes
    }

    private fun name(m: Module) = m.latest.manifest["name"]?.jsonPrimitive?.content.orEmpty()
    private fun description(m: Module) = m.latest.manifest["description"]?.jsonPrimitive?.content.orEmpty()

    private fun moduleJson(m: Module, withVersions: Boolean): JsonObject = buildJsonObject {
        put("slug", m.slug)
        put("name", name(m))
        put("description", description(m))
        put("category", m.category)
        put("official", m.official)
        put("downloads", m.downloads)
        put("latest_version", m.latest.version)
        if (withVersions) {
            putJsonArray("versions") {
                m.versions.forEach { v ->
                    add(buildJsonObject {
                        put("id", "${m.slug}@${v.version}")
                        put("version", v.version)
                        put("manifest", v.manifest)
                        put("sha256", v.sha256)
                        put("size_bytes", v.size)
                        put("status", "approved")
                        put("created_at", Instant.ofEpochSecond(1_700_000_000L + v.seq).toString())
                    })
                }
            }
        }
        putJsonObject("owner") {
            put("id", m.owner)
            put("live", m.owner in online)
        }
    }

    internal fun list(call: StubServer.Call) {
        val q = call.query["q"].orEmpty().trim().lowercase()
        val category = call.query["category"]
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = call.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 24
        val matches = modules.values
            .filter { m -> q.isEmpty() || listOf(m.slug, name(m), description(m)).any { it.lowercase().contains(q) } }
            .filter { m -> category == null || m.category == category }
            .let { all ->
                when (call.query["sort"]) {
                    "new" -> all.sortedByDescending { it.versions.first().seq }
                    "updated" -> all.sortedByDescending { it.latest.seq }
                    else -> all.sortedWith(compareByDescending<Module> { it.downloads }.thenBy { it.slug })
                }
            }
        val body = buildJsonObject {
            putJsonArray("items") { matches.drop((page - 1) * perPage).take(perPage).forEach { add(moduleJson(it, false)) } }
            put("total", matches.size)
        }
        call.json(body.toString())
    }

    internal fun module(call: StubServer.Call) {
        val m = modules[call.groups[0]] ?: return notFound(call, "module")
        call.json(moduleJson(m, true).toString())
    }

    internal fun download(call: StubServer.Call) {
        val m = modules[call.groups[0]] ?: return notFound(call, "module")
        val v = m.versions.firstOrNull { it.version == call.groups[1] } ?: return notFound(call, "version")
        m.downloads++
        downloaded += "${m.slug}@${v.version}"
        val bytes = v.bytes
        call.exchange.responseHeaders.add("X-Content-SHA256", sha256(bytes))
        call.respond(200, bytes, "application/zip")
    }

    internal fun presence(call: StubServer.Call) {
        val ids = call.query["ids"].orEmpty().split(',').filter { it.isNotBlank() }
        val body = buildJsonObject {
            ids.forEach { id ->
                putJsonObject(id) {
                    put("live", id in online)
                    put("status", if (id in online) "online" else "offline")
                }
            }
        }
        call.json(body.toString())
    }

    private fun notFound(call: StubServer.Call, what: String) =
        call.json("""{"error":{"code":"not_found","message":"No such $what"}}""", 404)

    companion object {
        private val markets: MutableMap<StubServer, ModulesMarket> = Collections.synchronizedMap(WeakHashMap())

        /** The market that [server] serves (made on first use). */
        fun of(server: StubServer): ModulesMarket = markets.getOrPut(server) { ModulesMarket() }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun entry(zip: ByteArray, name: String): ByteArray {
            ZipInputStream(zip.inputStream()).use { input ->
                while (true) {
                    val e = input.nextEntry ?: break
                    if (e.name == name) return input.readBytes()
                }
            }
            throw IllegalArgumentException("The package has no $name")
        }
    }
}

/** The Modules Market calls of the product API, under `/api`. */
fun StubServer.installModulesApi() {
    val market = ModulesMarket.of(this)
    route("GET", "/api/v1/modules") { market.list(it) }
    route("GET", "/api/v1/modules/([^/]+)") { market.module(it) }
    route("GET", "/api/v1/modules/([^/]+)/versions/([^/]+)/download") { market.download(it) }
    route("GET", "/api/v1/presence") { market.presence(it) }
}
