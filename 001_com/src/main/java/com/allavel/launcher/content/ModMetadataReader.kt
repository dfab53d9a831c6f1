/*
 * Extracts mod descriptors from a jar file's own bytes. Both entry points read five descriptor
 * texts from the zip, each capped at MAX_TEXT, and pass them to parseAll, which runs the Fabric,
 * Quilt, Forge and NeoForge parsers and keeps an error only when no mod results. read then also
 * streams jars found under the nested directories through scanNested, which recurses in memory up
 * to MAX_DEPTH levels. All levels of that recursion draw on one shared entry budget. A jar that
 * cannot be opened or read yields metadata holding only an error naming the exception class.
 */
package com.allavel.launcher.content

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/** Reads what a mod JAR self-describes, straight from its bytes. */
object ModMetadataReader {
    /**
     * Byte cap for one descriptor text, 524,288 bytes or 512 KiB; scanNested keeps a text of
     * exactly 524,288 bytes and drops one of 524,289.
     */
    const val MAX_TEXT = 524_288

    /** Cap on entries scanned per jar tree. */
    const val MAX_ENTRIES = 20_000

    /**
     * Jars directly inside the top jar are depth 1, and jars inside those are depth 2; depth 2
     * jars are scanned, but their own nested jars are not, because recursion needs depth <
     * MAX_DEPTH.
     */
    private const val MAX_DEPTH = 2

    /** Directories whose .jar entries are scanned as nested jars. */
    private val NESTED_DIRS = listOf("META-INF/jars/", "META-INF/jarjar/")

    private const val FABRIC = "fabric.mod.json"
    private const val QUILT = "quilt.mod.json"
    private const val FORGE = "META-INF/mods.toml"
    private const val NEOFORGE = "META-INF/neoforge.mods.toml"
    private const val MANIFEST = "META-INF/MANIFEST.MF"

    /** Top-level mods of this jar alone, no scan. */
    fun readOwn(jar: Path): JarMetadata = try {
        ZipFile(jar.toFile()).use { zip ->
            val texts = listOf(FABRIC, QUILT, FORGE, NEOFORGE, MANIFEST)
                .associateWith { runCatching { Archives.readZipEntry(zip, it, MAX_TEXT) }.getOrNull() }
            val (mods, error) = parseAll(texts)
            JarMetadata(mods, error = error)
        }
    } catch (e: Exception) {
        JarMetadata(error = "unreadable jar: ${e.javaClass.simpleName}")
    }

    /** Top-level mods plus those of jars nested up to [MAX_DEPTH] levels deep. */
    fun read(jar: Path): JarMetadata = try {
        ZipFile(jar.toFile()).use { zip ->
            val texts = listOf(FABRIC, QUILT, FORGE, NEOFORGE, MANIFEST)
                .associateWith { runCatching { Archives.readZipEntry(zip, it, MAX_TEXT) }.getOrNull() }
            val (mods, error) = parseAll(texts)
            val nested = mutableListOf<ModEntry>()
            // A one-element array lets every recursive scanNested call decrement the same counter,
            // so the cap covers all nested jars together; the take on the outer entry list is
            // counted separately.
            val budget = intArrayOf(MAX_ENTRIES)
            val entries = zip.entries().asSequence().take(MAX_ENTRIES)
            for (e in entries) {
                if (e.isDirectory || !e.name.isNestedJar()) continue
                // A failing nested jar only loses its own descriptors, since scanNested appends to
                // out at its end; siblings and completed deeper jars keep what they added.
                runCatching { zip.getInputStream(e).use { scanNested(it, depth = 1, nested, budget) } }
            }
            JarMetadata(mods, nested = nested, error = error)
        }
    } catch (e: Exception) {
        JarMetadata(error = "unreadable jar: ${e.javaClass.simpleName}")
    }

    /**
     * Matches case-insensitively on the suffix, so "META-INF/jars/lib.JAR" counts, while a jar at
     * the archive root does not.
     */
    private fun String.isNestedJar(): Boolean =
        endsWith(".jar", ignoreCase = true) && NESTED_DIRS.any { startsWith(it) }

    /** Parses every descriptor present; the last parse error is reported only when no mod was found. */
    private fun parseAll(texts: Map<String, String?>): Pair<List<ModEntry>, String?> {
        val mods = mutableListOf<ModEntry>()
        var error: String? = null
        // For a line "Implementation-Version: 1.2.0" this yields "1.2.0"; it feeds the placeholder
        // substitution in parseModsToml.
        val manifestVersion = texts[MANIFEST]?.lineSequence()
            ?.firstOrNull { it.startsWith("Implementation-Version:") }
            ?.substringAfter(':')?.trim()
        fun attempt(name: String, parse: (String) -> List<ModEntry>) {
            val text = texts[name] ?: return
            try {
                // Strip a leading UTF-8 BOM before parsing.
                mods += parse(text.removePrefix("\uFEFF"))
            } catch (e: Exception) {
                // A later failing descriptor overwrites an earlier error, and the message is cut
                // to 200 characters.
                error = "$name: ${e.message ?: e.javaClass.simpleName}".take(200)
            }
        }
        attempt(FABRIC) { listOfNotNull(parseFabric(it)) }
        attempt(QUILT) { listOfNotNull(parseQuilt(it)) }
        attempt(FORGE) { parseModsToml(it, ModPlatform.FORGE, manifestVersion) }
        attempt(NEOFORGE) { parseModsToml(it, ModPlatform.NEOFORGE, manifestVersion) }
        // If Fabric parses but the Forge TOML throws, the mods are returned and the Forge error is
        // dropped.
        return mods to (if (mods.isEmpty()) error else null)
    }

    /** Streams a nested jar from its parent's entry stream, no temp file. Descriptor texts
     *  exactly at the cap still count (<=). The wrapper keeps the inner ZipInputStream from
     *  closing the parent stream; the caller owns its close. */
    private fun scanNested(input: InputStream, depth: Int, out: MutableList<ModEntry>, budget: IntArray) {
        // The nested stream is never closed here, so the parent stream stays positioned for its
        // next entry.
        val zis = ZipInputStream(NonClosing(input))
        val texts = HashMap<String, String>()
        while (budget[0] > 0) {
            val e = zis.nextEntry ?: break
            // Directories and skipped entries also consume budget, so scanning stops after the cap
            // even inside deep trees.
            budget[0]--
            when {
                e.name in setOf(FABRIC, QUILT, FORGE, NEOFORGE, MANIFEST) -> {
                    // Reading one byte past the cap tells an exactly-cap text from an oversized
                    // one without loading the whole entry.
                    val bytes = zis.readNBytes(MAX_TEXT + 1)
                    if (bytes.size <= MAX_TEXT) texts[e.name] = bytes.decodeToString()
                }
                // Recursion reads the current entry's data straight from zis, and the outer loop
                // resumes with the following entry afterwards.
                depth < MAX_DEPTH && !e.isDirectory && e.name.isNestedJar() ->
                    runCatching { scanNested(zis, depth + 1, out, budget) }
            }
        }
        // Parse errors of nested jars are discarded, and children are appended before their
        // parent's own mods.
        out += parseAll(texts).first
    }

    /**
     * A non-object root throws, which parseAll records as an error, while an object without a
     * string "id" returns null with no error; only an environment of "server" sets serverOnly.
     */
    fun parseFabric(text: String): ModEntry? {
        val root = launcherJson.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not a JSON object")
        val id = root.string("id") ?: return null
        return ModEntry(
            id = id,
            platform = ModPlatform.FABRIC,
            version = root.string("version"),
            name = root.string("name"),
            depends = root["depends"].fabricDeps(),
            breaks = root["breaks"].fabricDeps(),
            provides = (root["provides"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            serverOnly = root.string("environment") == "server",
        )
    }

    /** Ranges may be a string or an array; blank and "*" ranges are dropped. */
    private fun JsonElement?.fabricDeps(): List<ModDependency> =
        ((this as? JsonObject).orEmpty()).map { (id, raw) ->
            val range = when (raw) {
                is JsonPrimitive -> listOfNotNull(raw.contentOrNull)
                is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                else -> emptyList()
            }.filter { it.isNotBlank() && it != "*" }
            // For {"minecraft": "*", "fabric": [">=0.1", ""]} this gives minecraft with an empty
            // range and fabric with [">=0.1"].
            ModDependency(id, range, RangeKind.FABRIC)
        }

    fun parseQuilt(text: String): ModEntry? {
        val root = launcherJson.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("not a JSON object")
        // A file without a quilt_loader object or its id yields null rather than an error.
        val loader = root["quilt_loader"] as? JsonObject ?: return null
        val id = loader.string("id") ?: return null
        val env = (root["minecraft"] as? JsonObject)?.string("environment")
        return ModEntry(
            id = id,
            platform = ModPlatform.QUILT,
            version = loader.string("version"),
            name = (loader["metadata"] as? JsonObject)?.string("name"),
            depends = loader["depends"].quiltDeps(requiredOnly = true),
            breaks = loader["breaks"].quiltDeps(requiredOnly = false),
            provides = (loader["provides"] as? JsonArray).orEmpty().mapNotNull { p ->
                (p as? JsonPrimitive)?.contentOrNull ?: (p as? JsonObject)?.string("id")
            },
            // dedicated_server marks server-only.
            serverOnly = env == "dedicated_server",
        )
    }

    /** Quilt entries come bare ("qsl"), as {"id","versions",...}, or {"id":"io.q:qsl"} namespaced. */
    private fun JsonElement?.quiltDeps(requiredOnly: Boolean): List<ModDependency> =
        (this as? JsonArray).orEmpty().mapNotNull { d ->
            when (d) {
                is JsonPrimitive -> d.contentOrNull?.let {
                    // A bare "io.q:qsl" becomes id "qsl" with no range; ids without a colon stay
                    // as they are.
                    ModDependency(it.substringAfter(':'), emptyList(), RangeKind.FABRIC)
                }
                is JsonObject -> {
                    val id = d.string("id")?.substringAfter(':') ?: return@mapNotNull null
                    // Only depends drops entries marked optional or carrying "unless"; breaks
                    // keeps every entry.
                    if (requiredOnly && ((d["optional"] as? JsonPrimitive)?.booleanOrNull == true
                            || d["unless"] != null)) return@mapNotNull null
                    val range = when (val v = d["versions"]) {
                        is JsonPrimitive -> listOfNotNull(v.contentOrNull)
                        is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        else -> emptyList()
                    }.filter { it.isNotBlank() && it != "*" }
                    ModDependency(id, range, RangeKind.FABRIC)
                }
                else -> null
            }
        }

    /** A version containing a "${...}" placeholder takes the manifest's Implementation-Version. */
    fun parseModsToml(text: String, platform: ModPlatform, manifestVersion: String?): List<ModEntry> {
        val doc = TomlLite.parse(text)
        // Each mod is paired with its id so its dependencies.<id> tables can be looked up in the
        // second pass.
        val mods = doc.tables("mods").mapNotNull { m ->
            val id = m["modId"] as? String ?: return@mapNotNull null
            id to ModEntry(
                id = id,
                platform = platform,
                version = (m["version"] as? String)
                    ?.let { if ("\${" in it) manifestVersion else it },
                name = m["displayName"] as? String,
            )
        }
        return mods.map { (id, entry) ->
            val deps = doc.tables("dependencies.$id")
            val required = mutableListOf<ModDependency>()
            val breaks = mutableListOf<ModDependency>()
            for (d in deps) {
                val depId = d["modId"] as? String ?: continue
                // Without a type, mandatory = true counts as required.
                val side = (d["side"] as? String)?.uppercase()
                val type = (d["type"] as? String)?.lowercase()
                // A blank range or "*" means any version.
                val range = (d["versionRange"] as? String)?.takeIf { it.isNotBlank() && it != "*" }
                val dep = ModDependency(depId, listOfNotNull(range), RangeKind.MAVEN)
                // Order matters: incompatible entries go to breaks even when side is SERVER, other
                // SERVER entries are dropped, and any remaining type such as "optional" is
                // ignored; only a Boolean true for mandatory counts.
                when {
                    type == "incompatible" -> breaks += dep
                    side == "SERVER" -> Unit
                    type == "required" || (type == null && d["mandatory"] == true) -> required += dep
                }
            }
            // The dependency lists replace the empty ones built in the first pass.
            entry.copy(depends = required, breaks = breaks)
        }
    }

    /**
     * Returns only JSON string values, so a numeric "id": 5 reads as null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Wrapper that swallows close() so the shared parent stream stays usable. */
    private class NonClosing(input: InputStream) : FilterInputStream(input) {
        /**
         * Closing is deliberately a no-op; the underlying stream is closed by whoever opened it.
         */
        override fun close() {}
    }
}
