/*
 * Writes an instance as a zip that Prism Launcher can import. It contains two generated texts, an
 * INI `instance.cfg` and a JSON `mmc-pack.json`, plus the chosen game files under `.minecraft/`.
 * `export` filters the requested paths, holds back secret ones, and passes everything to
 * `PackZip.write`. `instanceCfg` runs each free-text value through `iniValue`. `mmcPack` builds
 * the list of components.
 */
package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * "Exporter PrismLauncher" : produit un zip lisible par Prism Launcher —
 * `instance.cfg` (nom, mémoire, arguments JVM) + `mmc-pack.json`
 * (version de Minecraft + loaders) + le contenu du dossier de jeu sous
 * `.minecraft/`. Les chemins secrets sont exclus.
 */
object PrismInstanceExporter {

    /**
     * Écrit le pack dans [out]. [paths] = chemins relatifs dans [gameDir] ;
     * seuls les fichiers réguliers sont gardés, les chemins secrets sont
     * exclus et listés dans le résultat.
     */
    suspend fun export(
        instance: Instance,
        gameDir: Path,
        paths: List<String>,
        meta: ExportMeta,
        out: Path,
        onProgress: (Float) -> Unit = {},
    ): InstanceExportResult {
        // Paths that do not resolve to a regular file, such as directories or missing entries, are
        // dropped silently and do not appear among the excluded secrets.
        val all = paths.map { it to gameDir.resolve(it) }
            .filter { Files.isRegularFile(it.second) }
        // The secret check uses the relative path, not the resolved one, so secret paths are
        // reported back exactly as the caller gave them.
        val (secret, files) = all.partition { InstanceFiles.isSecretPath(it.first) }
        // Each game file is stored under a `.minecraft/` prefix: `config/a.toml` becomes
        // `.minecraft/config/a.toml`.
        PackZip.write(
            out = out,
            texts = listOf(
                "instance.cfg" to instanceCfg(instance, meta),
                "mmc-pack.json" to prettyJson.encodeToString(
                    kotlinx.serialization.json.JsonObject.serializer(), mmcPack(instance),
                ),
            ),
            files = files.map { ".minecraft/${it.first}" to it.second },
            onProgress = onProgress,
        )
        // `stored` counts only the non-secret regular files that were handed to the zip.
        return InstanceExportResult(
            out, ExportFormat.PRISM, 0,
            stored = files.size,
            secrets = secret.map { it.first },
        )
    }

    /** Clé=valeur au format INI de PrismLauncher (clé bool = "true"). */
    fun instanceCfg(instance: Instance, meta: ExportMeta): String = buildString {
        appendLine("[General]")
        appendLine("ConfigVersion=1.2")
        appendLine("InstanceType=OneSix")
        // A blank export name, even one made only of spaces, falls back to the instance's own
        // name.
        appendLine("name=${iniValue(meta.name.ifBlank { instance.name })}")
        appendLine("iconKey=default")
        val s = instance.settings
        // `OverrideMemory` is written when either bound is set, but only the bounds that are
        // present get their own line.
        if (s.minMemoryMb != null || s.maxMemoryMb != null) {
            appendLine("OverrideMemory=true")
            s.minMemoryMb?.let { appendLine("MinMemAlloc=$it") }
            s.maxMemoryMb?.let { appendLine("MaxMemAlloc=$it") }
        }
        // The arguments are trimmed first, so padding alone does not force quotes.
        if (s.jvmArgs.isNotBlank()) {
            appendLine("OverrideJavaArgs=true")
            appendLine("JvmArgs=${iniValue(s.jvmArgs.trim())}")
        }
    }

    /**
     * Valeur INI : sauts de ligne remplacés par des espaces ; mise entre
     * guillemets (avec `\` et `"` échappés) si elle est vide, a des espaces
     * en bord ou contient l'un de `; , " \ = #`.
     */
    fun iniValue(value: String): String {
        // `\r` and `\n` are replaced one at a time, so a CRLF becomes two spaces.
        val flat = value.replace("\r", " ").replace("\n", " ")
        // For example, `Pack #1` needs quotes because of `#`. Inner spaces alone, as in `My Pack`,
        // leave the value unquoted.
        val needsQuotes = flat.isEmpty() || flat != flat.trim() ||
            flat.any { it in ";,\"\\=#" }
        if (!needsQuotes) return flat
        // Backslashes are escaped before quotes, so the quote escapes added next are not doubled:
        // `C:\x` becomes `"C:\\x"`.
        val esc = flat.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$esc\""
    }

    /**
     * The Minecraft component always comes first and is marked important. At most one loader setup
     * follows it.
     */
    fun mmcPack(instance: Instance): JsonObject = buildJsonObject {
        putJsonArray("components") {
            add(buildJsonObject {
                put("important", true)
                put("uid", "net.minecraft")
                put("version", instance.minecraftVersion)
            })
            // No loader component is added when the loader version is null or `packLoaderVersion`
            // returns null.
            instance.loaderVersion
                ?.let { Mrpack.packLoaderVersion(instance.loader, instance.minecraftVersion, it) }
                ?.let { version ->
                    when (instance.loader) {
                        // Fabric and Quilt both get an intermediary component pinned to the
                        // Minecraft version and marked dependency-only, placed before the loader
                        // itself.
                        LoaderType.FABRIC, LoaderType.QUILT -> {
                            add(buildJsonObject {
                                put("dependencyOnly", true)
                                put("uid", "net.fabricmc.intermediary")
                                put("version", instance.minecraftVersion)
                            })
                            add(buildJsonObject {
                                put(
                                    "uid",
                                    if (instance.loader == LoaderType.FABRIC) "net.fabricmc.fabric-loader"
                                    else "org.quiltmc.quilt-loader",
                                )
                                put("version", version)
                            })
                        }
                        LoaderType.FORGE ->
                            add(buildJsonObject { put("uid", "net.minecraftforge"); put("version", version) })
                        LoaderType.NEOFORGE ->
                            add(buildJsonObject { put("uid", "net.neoforged"); put("version", version) })
                        // Vanilla adds only the Minecraft component.
                        LoaderType.VANILLA -> Unit
                    }
                }
        }
        // The format version is written after the component list.
        put("formatVersion", 1)
    }
}
