package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.Archives
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Lit les ids, le nom affiché et le côté (`environment`) d'un jar pour décider s'il est client-only. Un mod = un .jar contenant
 * l'un de `fabric.mod.json` (Fabric), `quilt.mod.json` ou `META-INF/neoforge.mods.toml` / `META-INF/mods.toml` (NeoForge/Forge).
 * Parsing best-effort (regex pour le TOML) : en cas d'erreur, le jar est traité comme sans métadonnées.
 */
object JarMetadata {
    /** Tolère l'indentation et les espaces autour de `=`. */
    private val MOD_ID = Regex("""(?m)^\s*modId\s*=\s*"([^"]+)"""")
    /**
     * Only the first displayName is kept, while every modId is collected, so a TOML declaring
     * several mods yields several ids.
     */
    private val DISPLAY_NAME = Regex("""(?m)^\s*displayName\s*=\s*"([^"]+)"""")

    /**
     * Drapeau Forge/NeoForge qui désigne explicitement un mod comme côté-client. Présent uniquement dans `mods.toml` ;
     * les `fabric.mod.json` ne l'ont pas.
     */
    private val CLIENT_SIDE_ONLY = Regex("""(?m)^\s*clientSideOnly\s*=\s*true\b""")

    /**
     * Any failure, such as an unreadable zip or malformed JSON, degrades to a jar with no ids, no
     * name and not client-only, instead of throwing.
     */
    fun read(jar: Path): JarMods = runCatching {
        ZipFile(jar.toFile()).use { zip ->
            fun text(name: String): String? = Archives.readZipEntry(zip, name, MAX)
            // Formats are tried in order Fabric, Quilt, then TOML. The return exits read itself,
            // and use still closes the zip. A non-object JSON root falls through to the next
            // format.
            text("fabric.mod.json")?.let { v ->
                (launcherJson.parseToJsonElement(v) as? JsonObject)?.let { root ->
                    return JarMods(
                        ids = listOfNotNull(root.str("id")),
                        displayName = root.str("name"),
                        isClientOnly = root.str("environment") == "client",
                    )
                }
            }
            text("quilt.mod.json")?.let { v ->
                (launcherJson.parseToJsonElement(v) as? JsonObject)?.let { root ->
                    val loader = root["quilt_loader"] as? JsonObject
                    // Quilt keeps the side under `minecraft`, not under `quilt_loader`.
                    val env = (root["minecraft"] as? JsonObject)?.str("environment")
                    return JarMods(
                        ids = listOfNotNull(loader?.str("id")),
                        displayName = (loader?.get("metadata") as? JsonObject)?.str("name"),
                        isClientOnly = env == "client",
                    )
                }
            }
            (text("META-INF/neoforge.mods.toml") ?: text("META-INF/mods.toml"))?.let { toml ->
                return JarMods(
                    ids = MOD_ID.findAll(toml).map { it.groupValues[1] }.toList(),
                    displayName = DISPLAY_NAME.find(toml)?.groupValues?.get(1),
                    isClientOnly = CLIENT_SIDE_ONLY.containsMatchIn(toml),
                )
            }
            JarMods(emptyList(), null, false)
        }
    }.getOrElse { JarMods(emptyList(), null, false) }

    /**
     * Per-entry read limit of 1024 * 1024 = 1,048,576 bytes.
     */
    private const val MAX = 1024 * 1024
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
