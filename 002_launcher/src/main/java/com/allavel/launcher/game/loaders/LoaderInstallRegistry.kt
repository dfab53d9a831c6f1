package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.GameSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Records which loader identity produced each installed version directory, via a marker file
 * holding the requested key, and finds installs again by that key.
 */
class LoaderInstallRegistry(private val paths: LauncherPaths) {

    /**
     * @return the exact installed loader version id satisfying [spec]'s identity, or null. Only
     *   `allavel-loader.txt` is evidence, and only verbatim equality with the requested key
     *   counts; the directory must also hold its `<id>.json` and pass [accept].
     */
    fun find(spec: GameSpec, accept: (String) -> Boolean = { true }): String? {
        val key = keyOf(spec) ?: return null
        if (!Files.isDirectory(paths.versions)) return null
        // Sorting by name makes the result deterministic when several directories carry the same
        // key. `use` closes the directory stream.
        return Files.list(paths.versions).use { dirs ->
            dirs.toList().sortedBy { it.fileName.toString() }
                .asSequence()
                .filter { readKey(it) == key }
                .map { it.fileName.toString() }
                .firstOrNull { Files.isRegularFile(paths.versionJson(it)) && accept(it) }
        }
    }

    /**
     * Write the marker under the id the installer produced. It is written only when the directory
     * carries a profile (`<id>.json`) and its marker does not already hold the key.
     */
    fun record(spec: GameSpec, versionId: String) {
        val key = keyOf(spec) ?: return
        val dir = paths.versionDir(versionId)
        // Without `<id>.json` no marker is written, so half-finished installs are never recorded.
        if (Files.isRegularFile(paths.versionJson(versionId)) && readKey(dir) != key) {
            writeAtomically(dir.resolve(MARKER), "$key\n")
        }
    }

    /**
     * Heuristic: may the directory [versionId] be this loader for [spec], with no marker to prove
     * it? Judged from the id's own content and the recorded parent (`inheritsFrom`).
     *
     * @return whether the directory may be reused
     */
    fun plausible(spec: GameSpec, versionId: String): Boolean {
        val loader = spec.loaderVersion ?: return false
        // For example, "1.20.1-47.2.0" with Minecraft "1.20.1" gives core "47.2.0". A suffix form
        // such as "0.15.0-1.20.1" gives "0.15.0".
        val core = loader
            .removePrefix("${spec.minecraftVersion}-")
            .removeSuffix("-${spec.minecraftVersion}")
        if (core.isBlank() || !containsToken(versionId, core)) return false
        // An unreadable or malformed JSON file counts as no recorded parent.
        val recordedParent = runCatching {
            val json = paths.versionJson(versionId)
            if (!Files.isRegularFile(json)) {
                null
            } else {
                (Json.parseToJsonElement(Files.readString(json)) as? JsonObject)
                    ?.get("inheritsFrom")
                    ?.let { it as? JsonPrimitive }
                    ?.takeIf { it.isString }
                    ?.content
            }
        }.getOrNull()
        // A recorded parent must equal the Minecraft version exactly. Only without one does the id
        // have to contain that version as a token.
        return recordedParent?.let { it == spec.minecraftVersion } ?: containsToken(versionId, spec.minecraftVersion)
    }

    /** The requested identity as data, or null when vanilla / not yet resolved. */
    fun keyOf(spec: GameSpec): String? {
        if (spec.loader == LoaderType.VANILLA || spec.loaderVersion == null) return null
        val ecosystem = spec.fabricMeta?.id ?: spec.loader.id
        // Parts are joined with "|", and find compares this exact string with the trimmed marker.
        return listOf(ecosystem, spec.minecraftVersion, spec.loaderVersion).joinToString("|")
    }

    /** Whether [needle] appears in [text] as a whole token: a shorter version does not match inside a
     *  longer one (1.2.4 is not in 1.2.40), while a following dot is allowed unless a digit comes next. */
    private fun containsToken(text: String, needle: String): Boolean {
        val boundary = Regex("(?<![0-9A-Za-z.])${Regex.escape(needle)}(?![0-9A-Za-z]|[.][0-9])")
        return boundary.containsMatchIn(text)
    }

    private fun readKey(dir: Path): String? {
        val marker = dir.resolve(MARKER)
        return if (Files.isRegularFile(marker)) {
            // A read failure counts as no marker. Trimming drops the newline that record writes.
            runCatching { Files.readString(marker).trim() }.getOrNull()
        } else null
    }

    companion object {
        const val MARKER = "allavel-loader.txt"
    }
}
