package com.allavel.launcher.features.testlab.bisect

import androidx.compose.runtime.internal.StabilityInferred
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Reads the mod id (plus `provides` aliases and its `depends`) that a mod jar declares in its own metadata file.
 *
 * Fixed raw-string parsing: one `kotlinx` read of the top-level JSON object or a few TOML lines. A malformed file
 * yields no metadata, never a crash.
 *
 * Scans nested jars too, one level deep (Forge `META-INF/jarjar/`, Fabric `META-INF/jars/`), adding their ids to the
 * outer jar's ids.
 */
@StabilityInferred(parameters = 1)
object ModMetadata {

    /**
     * Text longer than this is truncated, which usually makes the parse fail and yield null.
     */
    private const val MAX_TEXT = 512 * 1024

    /** Nested-jar size ceiling. */
    private const val MAX_NESTED_JAR = 32L * 1024 * 1024
    private val METADATA_FILES = setOf("fabric.mod.json", "quilt.mod.json", "META-INF/mods.toml", "META-INF/neoforge.mods.toml")

    /** Mod metadata declared by [jar]'s own top level, with the ids of every mod declared one level deep in its packaged
     *  nested jars added — null when the jar has no metadata file or cannot be read. */
    fun read(jar: Path): ModMeta? = runCatching {
        // Nested jars are only scanned for metadata, not for further jars, so the scan stays one
        // level deep.
        ZipFile(jar.toFile()).use { zip ->
            val own = parse { name -> Archives.readZipEntry(zip, name, MAX_TEXT) } ?: return@runCatching null
            val nested = zip.entries().asSequence()
                .filter { it.isNestedJar() }
                .mapNotNull { entry -> runCatching { zip.getInputStream(entry).use { nestedMeta(it.readNBytes(MAX_NESTED_JAR.toInt())) } }.getOrNull() }
                .toList()
            // Only the nested ids are merged. Nested jars' dependencies and names are dropped, and
            // the outer jar's dependencies are kept as parsed.
            own.copy(ids = own.ids + nested.flatMap { it.ids })
        }
    }.getOrNull()

    /** A .jar file under `META-INF/jars/` or `META-INF/jarjar/`, within the size ceiling. */
    private fun ZipEntry.isNestedJar(): Boolean =
        !isDirectory && name.endsWith(".jar") &&
            (name.startsWith("META-INF/jars/") || name.startsWith("META-INF/jarjar/")) &&
            size in 0..MAX_NESTED_JAR

    /** Metadata from a nested jar's bytes — null when it has no metadata file. */
    private fun nestedMeta(bytes: ByteArray): ModMeta? {
        val texts = HashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                if (entry.name in METADATA_FILES) {
                    // If an entry name repeats, the later entry overwrites the earlier one.
                    texts[entry.name] = zin.readNBytes(MAX_TEXT).decodeToString()
                }
            }
        }
        return parse { texts[it] }
    }

    /**
     * Precedence is `fabric.mod.json`, `quilt.mod.json`, then `META-INF/neoforge.mods.toml` before `META-INF/mods.toml`.
     */
    fun parse(text: (String) -> String?): ModMeta? {
        // The first metadata file present decides the result: if it fails to parse, the result is
        // null and the later files are never tried.
        text("fabric.mod.json")?.let { return fabric(it) }
        text("quilt.mod.json")?.let { return quilt(it) }
        val toml = text("META-INF/neoforge.mods.toml") ?: text("META-INF/mods.toml")
        return toml?.let { forge(it) }
    }

    fun fabric(raw: String): ModMeta? {
        val obj = runCatching { launcherJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        val id = obj.string("id") ?: return null
        val provides = (obj["provides"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        // `depends` is an OBJECT keyed by mod id:
        //   "depends": { "fabricloader": ">=0.14", "minecraft": "~1.20.1", "somemod": "*" }
        val depends = (obj["depends"] as? JsonObject)?.keys.orEmpty()
        // The own id is removed from the dependencies: id "a" with depends keys {"fabricloader",
        // "a"} gives {"fabricloader"}.
        return ModMeta(setOf(id) + provides, depends - id, obj.string("name"))
    }

    fun quilt(raw: String): ModMeta? {
        val loader = runCatching { launcherJson.parseToJsonElement(raw).jsonObject["quilt_loader"] as? JsonObject }.getOrNull() ?: return null
        val id = loader.string("id") ?: return null
        // `provides` entries are id strings or ref objects.
        val provides = (loader["provides"] as? JsonArray)?.mapNotNull { it.refId() } ?: emptyList()
        // `depends` ids may be prefixed (`group:modid`); the mod id is the part after the colon, a bare id is just itself.
        val depends = (loader["depends"] as? JsonArray)?.mapNotNull { it.refId() }.orEmpty()
            .map { it.substringAfter(':') }
        val name = (loader["metadata"] as? JsonObject)?.string("name")
        return ModMeta(setOf(id) + provides, depends.toSet() - id, name)
    }

    fun forge(toml: String): ModMeta? {
        // Two table families: `[[mods]]` declares the mod's ids; `[[dependencies.<modId>]]` declares each dependency.
        val headers = Regex("(?m)^\\s*\\[\\[\\s*([A-Za-z0-9_.\\-\"]+)\\s*]]\\s*$").findAll(toml).toList()
        val ids = LinkedHashSet<String>()
        val requiredIds = LinkedHashSet<String>()
        var name: String? = null
        for ((i, match) in headers.withIndex()) {
            val bodyStart = match.range.last + 1
            // A body runs to the next `[[...]]` header. Single `[table]` headers are not matched,
            // so their keys count toward the preceding `[[...]]` table.
            val bodyEnd = headers.getOrNull(i + 1)?.range?.first ?: toml.length
            val body = toml.substring(bodyStart, bodyEnd)
            // Quotes are stripped so that `[[dependencies."my-mod"]]` matches the `dependencies.`
            // prefix.
            val table = match.groupValues[1].replace("\"", "")
            when {
                table == "mods" -> {
                    body.forgeField("modId")?.let {
                        ids += it
                        // The name comes from the first `[[mods]]` table with a `displayName`;
                        // later tables never overwrite it.
                        if (name == null) name = body.forgeField("displayName")
                    }
                }
                table.startsWith("dependencies.") -> {
                    val dep = body.forgeField("modId") ?: continue
                    // An explicit `mandatory` wins over `type`. With neither present, the
                    // dependency is not required.
                    val mandatory = body.forgeBool("mandatory") ?: (body.forgeField("type")?.lowercase() == "required")
                    if (mandatory) requiredIds += dep
                }
            }
        }
        if (ids.isEmpty()) return null
        // A dependency on one of this jar's own ids is not an external edge.
        return ModMeta(ids, requiredIds - ids, name)
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    /** A quilt ref is either a bare id string or `{ "id": "ns:modid", "versions": ..., "optional": bool }`; optional
     *  refs are skipped. */
    private fun JsonElement.refId(): String? = when (this) {
        is JsonPrimitive -> contentOrNull
        is JsonObject -> if ((this["optional"] as? JsonPrimitive)?.booleanOrNull == true) null else string("id")
        else -> null
    }

    /**
     * Only quoted values match, and the first matching line in the body wins.
     */
    private fun String.forgeField(key: String): String? =
        Regex("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']").find(this)?.groupValues?.get(1)

    private fun String.forgeBool(key: String): Boolean? =
        Regex("(?m)^\\s*" + key + "\\s*=\\s*(true|false)").find(this)?.groupValues?.get(1)?.toBoolean()
}
