package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.install.PackPaths
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.nio.ByteBuffer

/**
 * The parsed manifest of an `.enzpack` — everything about the pack except the actual file bytes.
 * All paths are fully resolved, so callers never deal with the dir/name split.
 *
 * [required] lists the features the pack needs; [validated] refuses the pack when one of them is
 * unknown to this launcher.
 */
data class EnzpackManifest(
    val name: String,
    val version: String,
    val summary: String? = null,
    val minecraftVersion: String,
    val loader: LoaderType,
    val loaderVersion: String? = null,
    /** Memory in MiB. */
    val memoryMb: Int? = null,
    /** Index into [blobs] of the icon entry; only the first blob is accepted. */
    val icon: Int? = null,
    val blobs: List<EnzBlob> = emptyList(),
    val files: List<EnzEmbedded> = emptyList(),
    val modrinth: List<EnzModrinthRef> = emptyList(),
    val curseforge: List<EnzCurseForgeRef> = emptyList(),
    val required: List<String> = emptyList(),
) {
    /** All internal paths, for the collision checks. */
    val paths: List<String>
        get() = files.map { it.path } + modrinth.map { it.path } + curseforge.map { it.path }

    /** Declared total uncompressed size of the embedded files (deduplicated blobs counted once). */
    val embeddedBytes: Long
        get() = files.map { it.blob }.distinct().sumOf { blobs[it].size }

    /**
     * Serializes to the compact manifest JSON (no indentation), which [decode] reads back.
     */
    fun encode(): ByteArray {
        // One dir list: every path's directory part, sorted, deduped. Paths reference it by
        // index, so identical prefixes are stored once.
        val dirs = paths.map(::dirOf).distinct().sorted()
        // Every path's directory is in dirs by construction, so the getValue calls below never
        // miss.
        val dirIndex = dirs.withIndex().associate { it.value to it.index }
        val json = buildJsonObject {
            put("v", 1)
            // Omitted entirely when no features are required.
            if (required.isNotEmpty()) {
                put("req", JsonArray(required.sorted().map(::JsonPrimitive)))
            }
            put("name", name)
            put("version", version)
            // A blank summary is dropped, so it reads back as null.
            summary?.takeIf { it.isNotBlank() }?.let { put("summary", it) }
            put("mc", minecraftVersion)
            put("loader", loader.id)
            loaderVersion?.let { put("loaderVersion", it) }
            memoryMb?.let { put("memory", it) }
            icon?.let { put("icon", it) }
            put("dirs", JsonArray(dirs.map(::JsonPrimitive)))
            put("blobs", JsonArray(blobs.map { b ->
                buildJsonArray { add(JsonPrimitive(b.sha256)); add(JsonPrimitive(b.size)) }
            }))
            // Entries are sorted by path so the output does not depend on list order; blob indices
            // are unaffected because blobs keeps its order.
            put("files", JsonArray(files.sortedBy { it.path }.map { f ->
                encodeFlagged(buildJsonArray {
                    add(JsonPrimitive(dirIndex.getValue(dirOf(f.path))))
                    add(JsonPrimitive(nameOf(f.path))); add(JsonPrimitive(f.blob))
                }, f.flags)
            }))
            put("modrinth", JsonArray(modrinth.sortedBy { it.path }.map { r ->
                encodeFlagged(buildJsonArray {
                    add(JsonPrimitive(dirIndex.getValue(dirOf(r.path))))
                    add(JsonPrimitive(nameOf(r.path))); add(JsonPrimitive(r.projectId))
                    add(JsonPrimitive(r.versionId)); add(JsonPrimitive(r.sha512))
                    add(JsonPrimitive(r.size))
                }, r.flags)
            }))
            put("curseforge", JsonArray(curseforge.sortedBy { it.path }.map { r ->
                encodeFlagged(buildJsonArray {
                    add(JsonPrimitive(dirIndex.getValue(dirOf(r.path))))
                    add(JsonPrimitive(nameOf(r.path))); add(JsonPrimitive(r.projectId))
                    add(JsonPrimitive(r.fileId)); add(JsonPrimitive(r.sha1))
                    add(JsonPrimitive(r.fingerprint)); add(JsonPrimitive(r.size))
                }, r.flags)
            }))
        }
        return CompactJson.encodeToString(JsonElement.serializer(), json).toByteArray(Charsets.UTF_8)
    }

    /**
     * Semantic validation after parsing; throws [EnzpackException] on the first problem found.
     */
    fun validated(): EnzpackManifest {
        // Checked first, so an unknown feature is reported ahead of any other problem in the same
        // manifest.
        required.filter { it !in Enzpack.KNOWN_FEATURES }
            .let { if (it.isNotEmpty()) fail(UiText.of(EnzpackStrings.unknownFeature, it.joinToString { f -> f.take(40) })) }
        if (name.isBlank() || name.length > 200) fail("name")
        if (version.length > 100 || (summary ?: "").length > 2_000) fail("version/summary")
        if (!ModpackPlan.isSafeVersionId(minecraftVersion)) fail("mc")
        loaderVersion?.let { if (!ModpackPlan.isSafeVersionId(it)) fail("loaderVersion") }
        // A vanilla pack may not name a loader version.
        if (loader == LoaderType.VANILLA && loaderVersion != null) fail("loaderVersion")
        // Range is 256 MiB to 1,048,576 MiB (1 TiB).
        memoryMb?.let { if (it !in 256..1_048_576) fail("memory") }

        if (blobs.size > 50_000 || files.size + modrinth.size + curseforge.size > 50_000) {
            fail(UiText.of(EnzpackStrings.tooManyEntries, 50_000))
        }
        for (b in blobs) {
            if (!HEX64.matches(b.sha256)) fail("blob sha256")
            // Upper bound is 1 GiB per blob; a negative size also fails here.
            if (b.size !in 0..1_073_741_824L) fail(UiText.of(EnzpackStrings.bomb))
        }
        // Only index 0 is accepted, that blob must exist, and it may be at most 262,144 bytes (256
        // KiB).
        icon?.let { if (it != 0 || blobs.isEmpty() || blobs[0].size > 262_144L) fail("icon") }

        for (f in files) {
            // Blob indices are only bounds-checked here; decode does not check them, and
            // embeddedBytes indexes blobs directly, so it can throw on a manifest that has not
            // passed validated().
            if (f.blob !in blobs.indices || f.flags < 0) fail("files")
        }
        for (r in modrinth) {
            if (!MODRINTH_ID.matches(r.projectId) || !MODRINTH_ID.matches(r.versionId) ||
                !HEX128.matches(r.sha512) || r.size < 0 || r.flags < 0
            ) fail("modrinth ${r.path.take(80)}")
        }
        // Two CurseForge entries may not share a file id, even under different paths.
        if (curseforge.map { it.fileId }.distinct().size != curseforge.size) {
            fail("curseforge: a file id twice")
        }
        for (r in curseforge) {
            if (r.projectId <= 0 || r.fileId <= 0 || !HEX40.matches(r.sha1) ||
                r.fingerprint !in 0..0xFFFFFFFFL || r.size < 0 || r.flags < 0
            ) fail("curseforge ${r.path.take(80)}")
        }

        // Every path must have a key, stay out of the launcher's own directory, carry a safe
        // file name and map to a key no other path uses.
        val seen = HashSet<String>()
        for (path in paths) {
            // A null key means the path is unusable. Distinct paths that map to the same key are
            // caught as duplicates below.
            val key = PackPaths.key(path)
            if (key == null || PackPaths.touchesLauncherDir(path) ||
                !SafePaths.isSafeFileName(nameOf(path))
            ) fail(UiText.of(EnzpackStrings.unsafePath, path.take(200)))
            // add returns false when the key was already seen.
            if (!seen.add(key)) fail(UiText.of(EnzpackStrings.duplicatePath, path.take(200)))
        }
        return this
    }

    companion object {
        private val CompactJson = Json { prettyPrint = false }
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val HEX128 = Regex("^[0-9a-f]{128}$")
        private val HEX40 = Regex("^[0-9a-f]{40}$")
        private val MODRINTH_ID = Regex("^[A-Za-z0-9]{1,32}$")

        /** The directory part of a normalized internal path ("" at the root). */
        fun dirOf(path: String): String = path.substringBeforeLast('/', "")
        /**
         * A path without '/' is returned whole as its name.
         */
        fun nameOf(path: String): String = path.substringAfterLast('/')

        /** Appends the flags element only when the flags are non-zero. */
        private fun encodeFlagged(array: JsonArray, flags: Int): JsonArray =
            if (flags == 0) array else JsonArray(array + JsonPrimitive(flags))

        // fail(detail) wraps a diagnostic detail in the bad-manifest text; fail(text) throws the
        // given text as is.
        private fun fail(detail: String): Nothing = throw EnzpackException(UiText.of(EnzpackStrings.badManifest, detail))
        private fun fail(text: UiText): Nothing = throw EnzpackException(text)

        /**
         * Decodes the manifest. Throws [EnzpackException] on any malformation, out-of-range index
         * or unknown loader. Entry tuples may carry more elements than are read; the extra ones
         * are ignored.
         */
        fun decode(bytes: ByteArray): EnzpackManifest {
            val root = try {
                // newDecoder() reports malformed UTF-8 as an exception instead of substituting
                // replacement characters, so bad bytes end up as "not a JSON object" rather than
                // as altered names.
                val json = Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes)).toString()
                // Valid JSON whose top level is not an object becomes null and fails the same way.
                Json.parseToJsonElement(json) as? JsonObject
            } catch (_: Exception) {
                null
            } ?: fail("not a JSON object")
            fun str(key: String): String? {
                val e = root[key]
                if (e == null || e is JsonNull) return null
                // A present key of the wrong type fails rather than being coerced; only absent or
                // null counts as missing.
                if (e !is JsonPrimitive || !e.isString) fail(key)
                return e.content
            }

            // Dirs are read first because every entry resolves its path through them; the empty
            // dir stands for the root.
            val dirs = array(root, "dirs").map { asString(it, "dirs") }
            for (dir in dirs) {
                if (dir.isNotEmpty() && !SafePaths.isSafeRelativePath(dir)) {
                    fail(UiText.of(EnzpackStrings.unsafePath, dir.take(200)))
                }
            }

            val loaderId = str("loader") ?: fail("loader")
            val name = str("name") ?: fail("name")
            // A missing version decodes as "", while name and mc are mandatory.
            val version = str("version") ?: ""
            val summary = str("summary")
            val minecraftVersion = str("mc") ?: fail("mc")
            val loaderType = LoaderType.byId(loaderId)
                ?: fail(UiText.of(EnzpackStrings.unknownLoader, loaderId.take(40)))
            val loaderVersion = str("loaderVersion")
            val memoryMb = root["memory"]?.takeIf { it !is JsonNull }?.let { asInt(it, "memory") }
            val icon = root["icon"]?.takeIf { it !is JsonNull }?.let { asInt(it, "icon") }

            val blobs = array(root, "blobs").map {
                val t = tuple(it, "blobs", 2)
                EnzBlob(asString(t[0], "blobs"), asLong(t[1], "blobs"))
            }
            val files = array(root, "files").map {
                val t = tuple(it, "files", 3)
                // The trailing flags element is optional, so a 3-element tuple gets flags 0.
                EnzEmbedded(path(dirs, t, "files"), asInt(t[2], "files"), flags(t, 3, "files"))
            }
            val modrinth = array(root, "modrinth").map {
                val t = tuple(it, "modrinth", 6)
                EnzModrinthRef(
                    path(dirs, t, "modrinth"),
                    asString(t[2], "modrinth"), asString(t[3], "modrinth"),
                    asString(t[4], "modrinth"), asLong(t[5], "modrinth"), flags(t, 6, "modrinth"),
                )
            }
            val curseforge = array(root, "curseforge").map {
                val t = tuple(it, "curseforge", 7)
                EnzCurseForgeRef(
                    path(dirs, t, "curseforge"),
                    asInt(t[2], "curseforge"), asInt(t[3], "curseforge"),
                    asString(t[4], "curseforge"), asLong(t[5], "curseforge"), asLong(t[6], "curseforge"),
                    flags(t, 7, "curseforge"),
                )
            }
            val required = array(root, "req").map { asString(it, "req") }
            return EnzpackManifest(
                name = name, version = version, summary = summary, minecraftVersion = minecraftVersion,
                loader = loaderType, loaderVersion = loaderVersion, memoryMb = memoryMb, icon = icon,
                blobs = blobs, files = files, modrinth = modrinth, curseforge = curseforge,
                required = required,
            )
        }

        private fun asString(e: JsonElement, what: String): String =
            if (e is JsonPrimitive && e.isString) e.content else fail(what)
        private fun asLong(e: JsonElement, what: String): Long =
            if (e is JsonPrimitive && !e.isString) e.longOrNull ?: fail(what) else fail(what)
        private fun asInt(e: JsonElement, what: String): Int {
            val v = asLong(e, what)
            // The range check comes before toInt so that, for example, 4294967297 fails instead of
            // wrapping to 1.
            if (v in Int.MIN_VALUE..Int.MAX_VALUE) return v.toInt()
            return fail(what)
        }
        private fun array(root: JsonObject, key: String): List<JsonElement> {
            val e = root[key] ?: return emptyList()
            if (e is JsonNull) return emptyList()
            // A present non-array value fails; only absent or null means empty.
            return e as? JsonArray ?: fail(key)
        }
        /** Entry tuples are extensible from the end: fewer elements than [min] = malformed, more = accepted. */
        private fun tuple(e: JsonElement, what: String, min: Int): JsonArray =
            (e as? JsonArray)?.takeIf { it.size >= min } ?: fail(what)
        /** The optional trailing flags element (absent = 0). */
        private fun flags(t: JsonArray, at: Int, what: String): Int = t.getOrNull(at)?.let { asInt(it, what) } ?: 0
        /** The path of an entry tuple from its dir index plus base name. */
        private fun path(dirs: List<String>, t: JsonArray, what: String): String {
            // A negative or too-large dir index yields null from getOrNull and is rejected, not
            // clamped.
            val dir = dirs.getOrNull(asInt(t[0], what)) ?: fail(what)
            val name = asString(t[1], what)
            // The name must be one non-empty segment; the dir is joined only when non-empty, so
            // root entries get no leading slash.
            if (name.isEmpty() || name.contains('/')) fail(UiText.of(EnzpackStrings.unsafePath, name.take(200)))
            return if (dir.isEmpty()) name else "$dir/$name"
        }
    }
}
