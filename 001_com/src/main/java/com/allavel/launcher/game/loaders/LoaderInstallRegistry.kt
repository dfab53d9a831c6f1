package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.GameSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Remembers which installed version folder realises each modded [GameSpec], through a
 * marker file kept in that folder, so a relaunch can reuse it instead of re-running
 * the installer.
 */
class LoaderInstallRegistry(private val paths: LauncherPaths) {

    /** The registry key for [spec], or null when it involves no loader install. */
    fun keyOf(spec: GameSpec): String? {
        if (spec.loader == LoaderType.VANILLA) return null
        val loaderVersion = spec.loaderVersion ?: return null
        val id = spec.fabricMeta?.id ?: spec.loader.id
        // Example key "fabric|1.21.11|0.19.2". An id from fabricMeta, when present, takes the
        // place of the loader's own id.
        return listOf(id, spec.minecraftVersion, loaderVersion).joinToString("|")
    }

    /**
     * A version id already installed for [spec], or null to install it. A folder is
     * honoured only when its marker carries the key of [spec], its `version.json`
     * exists and [accept] also approves the id.
     */
    fun find(spec: GameSpec, accept: (String) -> Boolean = { true }): String? {
        val key = keyOf(spec) ?: return null
        if (!Files.isDirectory(paths.versions)) return null
        // Files.list order is unspecified, so ids are sorted to make the chosen folder the same on
        // every run when several carry the key. `use` closes the directory stream.
        return Files.list(paths.versions).use { stream ->
            stream.toList()
                .sortedBy { it.fileName.toString() }
                .firstNotNullOfOrNull { dir ->
                    val id = dir.fileName.toString()
                    when {
                        // The marker is checked first; the caller's accept runs only on folders
                        // that already passed both file checks.
                        readKey(dir) != key -> null
                        !Files.isRegularFile(paths.versionJson(id)) -> null
                        !accept(id) -> null
                        else -> id
                    }
                }
        }
    }

    /**
     * Remember that [versionId] realises [spec]. The marker is written only when the
     * version's `version.json` exists and the folder does not already carry this key.
     */
    fun record(spec: GameSpec, versionId: String) {
        val key = keyOf(spec) ?: return
        val dir = paths.versionDir(versionId)
        if (!Files.isRegularFile(paths.versionJson(versionId))) return
        // A folder already carrying this key is left untouched, so repeat launches do not rewrite
        // the marker.
        if (readKey(dir) == key) return
        writeAtomically(dir.resolve(MARKER), "$key\n")
    }

    /**
     * Whether [versionId] looks like the build the launcher names for [spec]: it must
     * mention the loader version, and its `inheritsFrom` (or, failing that, the id
     * itself) must name the game version.
     */
    fun plausible(spec: GameSpec, versionId: String): Boolean {
        val loaderVersion = spec.loaderVersion ?: return false
        // A bare loader version ("0.19.2") or a game/channel-prefixed one
        // ("1.21.11-0.19.2", "1.21.11-0.64.2-1.21.11") must both match.
        val stripped = loaderVersion
            .removePrefix("${spec.minecraftVersion}-")
            .removeSuffix("-${spec.minecraftVersion}")
        // A blank token leaves nothing to look for, so it is rejected rather than matched.
        if (stripped.isBlank() || !versionId.containsToken(stripped)) return false
        // A missing, unreadable or malformed version.json, or a non-string inheritsFrom, gives
        // null and falls back to the id check.
        val inherits = runCatching {
            val json = paths.versionJson(versionId)
            if (!Files.isRegularFile(json)) null
            else (Json.parseToJsonElement(Files.readString(json)) as? JsonObject)
                ?.get("inheritsFrom")
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content
        }.getOrNull()
        return if (inherits != null) inherits == spec.minecraftVersion
        else versionId.containsToken(spec.minecraftVersion)
    }

    /**
     * Whole-segment containment, so loader `0.6.1` is not deemed to match an id that
     * only says `0.31.1` or `10.6.12`. The token may not be preceded by a letter, digit
     * or dot, nor followed by a letter, a digit or a dot that starts a further number
     * ("1.21" in "1.21.11").
     */
    private fun String.containsToken(needle: String): Boolean {
        // Example: in "fabric-loader-0.19.2-1.21.11" the token "1.21" is rejected because ".1"
        // follows, while "1.21.11" matches at the end.
        val pattern = Regex("(?<![0-9A-Za-z.])${Regex.escape(needle)}(?![0-9A-Za-z]|[.][0-9])")
        return pattern.containsMatchIn(this)
    }

    private fun readKey(dir: Path): String? {
        val marker = dir.resolve(MARKER)
        if (!Files.isRegularFile(marker)) return null
        // A read failure counts as no marker. The trim drops the newline that record writes.
        return runCatching { Files.readString(marker).trim() }.getOrNull()
    }

    companion object {
        const val MARKER = "allavel-loader.txt"
    }
}
