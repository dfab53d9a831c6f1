package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads a plugin jar's name and version from its descriptor. `plugin.yml` /
 * `paper-plugin.yml` / `bungee.yml` are read by a line parse of top-level
 * `key: value` pairs. `velocity-plugin.json` is JSON (`name` or `id`, and
 * `version`, at top level).
 */
object PluginDescriptor {

    /**
     * Each descriptor read is capped at 256 KiB (262,144 bytes).
     */
    private const val MAX = 256 * 1024
    /**
     * Checked in this order; the first entry present wins even if it has no name.
     */
    private val DESCRIPTORS = listOf("paper-plugin.yml", "plugin.yml", "bungee.yml")

    /** Best-effort `(name, version)`; any failure is `(null, null)`. */
    fun read(jar: Path): Pair<String?, String?> = runCatching {
        ZipFile(jar.toFile()).use { zip ->
            val json = Archives.readZipEntry(zip, "velocity-plugin.json", MAX)
            // velocity-plugin.json takes precedence; if it isn't a JSON object, the YAML
            // descriptors are tried.
            if (json != null) {
                val o = launcherJson.parseToJsonElement(json) as? JsonObject
                if (o != null) return@use (str(o, "name") ?: str(o, "id")) to str(o, "version")
            }
            for (entry in DESCRIPTORS) {
                val text = Archives.readZipEntry(zip, entry, MAX) ?: continue
                return@use yamlTop(text, "name") to yamlTop(text, "version")
            }
            null to null
        }
    }.getOrDefault(null to null)

    /** Top-level `key: value` only (indented/nested keys don't start at column 0). */
    fun yamlTop(text: String, key: String): String? {
        // The colon must follow the key directly, so `names:` doesn't match `name`.
        val line = text.lineSequence().firstOrNull { it.startsWith("$key:") } ?: return null
        val raw = line.substringAfter(':').trim()
        val v = when {
            // `'1.2' # x` gives `1.2` from the quotes; unquoted `1.2 # x` also gives `1.2`.
            raw.startsWith("\"") || raw.startsWith("'") ->
                raw.drop(1).substringBefore(raw[0])
            else -> raw.substringBefore(" #").trim()
        }
        return v.ifEmpty { null }
    }

    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull
}
