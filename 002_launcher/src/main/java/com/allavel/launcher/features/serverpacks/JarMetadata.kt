/*
 * Inspects a mod jar's loader manifest for its mod ids, display name and any client-only marker,
 * returning a JarMods. read checks fabric.mod.json, then quilt.mod.json, then the NeoForge or
 * Forge TOML, stopping at the first usable one. Any exception, such as a corrupt jar or malformed
 * JSON, gives an empty JarMods.
 */
package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads a jar's own manifest for the mod id, display name, and explicit client-only markers
 * (Fabric/Quilt `environment: client`, NeoForge `clientSideOnly`).
 */
object JarMetadata {

    /**
     * (?m) lets ^ match at every line, so each modId line in a multi-mod TOML is captured; only
     * double-quoted values match.
     */
    private val MOD_ID = Regex("""(?m)^\s*modId\s*=\s*"([^"]+)"""")
    private val DISPLAY_NAME = Regex("""(?m)^\s*displayName\s*=\s*"([^"]+)"""")
    private val CLIENT_SIDE_ONLY = Regex("""(?m)^\s*clientSideOnly\s*=\s*true\b""")
    /**
     * 1 shl 20 = 1,048,576, passed as the limit to each readZipEntry call.
     */
    private const val MAX = 1 shl 20

    fun read(jar: Path): JarMods {
        return runCatching {
            ZipFile(jar.toFile()).use { zip ->
                Archives.readZipEntry(zip, "fabric.mod.json", MAX)?.let { text ->
                    (launcherJson.parseToJsonElement(text) as? JsonObject)?.let { o ->
                        return JarMods(listOfNotNull(o.str("id")), o.str("name"), o.str("environment") == "client")
                    }
                }
                // Reached only when fabric.mod.json is missing or not a JSON object.
                Archives.readZipEntry(zip, "quilt.mod.json", MAX)?.let { text ->
                    (launcherJson.parseToJsonElement(text) as? JsonObject)?.let { o ->
                        val q = o["quilt_loader"] as? JsonObject
                        // Quilt keeps id and metadata under quilt_loader, but environment under
                        // the top-level minecraft object.
                        return JarMods(
                            listOfNotNull(q?.str("id")),
                            (q?.get("metadata") as? JsonObject)?.str("name"),
                            (o["minecraft"] as? JsonObject)?.str("environment") == "client",
                        )
                    }
                }
                // neoforge.mods.toml wins over mods.toml; with neither, the jar reports nothing.
                val toml = Archives.readZipEntry(zip, "META-INF/neoforge.mods.toml", MAX)
                    ?: Archives.readZipEntry(zip, "META-INF/mods.toml", MAX)
                    ?: return JarMods(emptyList(), null, false)
                JarMods(
                    ids = MOD_ID.findAll(toml).map { it.groupValues[1] }.toList(),
                    name = DISPLAY_NAME.find(toml)?.groupValues?.get(1),
                    clientOnly = CLIENT_SIDE_ONLY.containsMatchIn(toml),
                )
            }
        }.getOrElse { JarMods(emptyList(), null, false) }
    }

    /**
     * Null when the key is absent, holds an object or array, or is JSON null.
     */
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
}
