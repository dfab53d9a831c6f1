/*
 * Finds GDLauncher instances under per-OS data roots and turns each instance's JSON config into a
 * FoundInstance. scan searches the root's instances directory for two config layouts, config.json
 * and instance.json, and sends each match through readClassic or readCarbon, dropping any that
 * return null. Both readers split the extra JVM argument string into memory sizes and leftover
 * arguments, then prefer the format's own memory fields where it has them. A loader version is
 * looked up only for a known, non-vanilla loader.
 */
package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.JvmMemoryArgs
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.int
import com.allavel.launcher.features.importer.obj
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.DetectionEnvironment
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * GDLauncher (legacy "classic" `config.json` + current "carbon" `instance.json`).
 */
class GDLauncherSource : ExternalSource {
    override val launcher = ExternalLauncher.GDLAUNCHER

    /**
     * Each OS gives two candidate roots: the carbon data directory first, then the older
     * gdlauncher_next directory. On Linux the carbon one is under XDG data, but the older one is
     * under ~/.config.
     */
    override fun defaultRoots(e: DetectionEnvironment): List<Path> = when (e.os) {
        OsFamily.WINDOWS -> listOf(
            appData(e).resolve("gdlauncher_carbon/data"),
            appData(e).resolve("gdlauncher_next"),
        )
        OsFamily.MACOS -> listOf(
            e.home.resolve("Library/Application Support/gdlauncher_carbon/data"),
            e.home.resolve("Library/Application Support/gdlauncher_next"),
        )
        OsFamily.LINUX -> listOf(
            xdgData(e).resolve("gdlauncher_carbon/data"),
            e.home.resolve(".config/gdlauncher_next"),
        )
    }

    override fun scan(root: Path): List<FoundInstance> {
        val dirs = root.resolve("instances")
        // Classic results come before carbon results in the returned list.
        return SourceSupport.instanceDirs(root, CLASSIC, dirs).mapNotNull(::readClassic) +
            SourceSupport.instanceDirs(root, CARBON, dirs).mapNotNull(::readCarbon)
    }

    private fun readClassic(dir: Path): FoundInstance? {
        val cfgFile = dir.resolve(CLASSIC)
        val root = readJsonObject(cfgFile)
        // A config with no loader object is not read as a classic instance and is skipped.
        val loader = root.obj("loader") ?: return null
        val gameVersion = loader.str("mcVersion")
        val raw = loader.str("loaderType")
        val type = loaderByName(raw)
        // A positive javaMemory overrides the max parsed from javaArgs, and blank leftover
        // arguments become null.
        val mem = JvmMemoryArgs.split(root.str("javaArgs"))
        return FoundInstance(
            launcher = launcher,
            name = dir.name,
            gameDir = dir,
            minecraftVersion = gameVersion,
            loader = type,
            loaderName = raw ?: "vanilla",
            loaderVersion = if (type != null && type != LoaderType.VANILLA) {
                // If loaderByName does not recognise loaderType, type stays null and no version is
                // looked up, but loaderName still keeps the raw string.
                SourceSupport.loaderVersion(type, gameVersion, loader.str("loaderVersion"))
            } else { null },
            modCount = SourceSupport.modCount(dir),
            minMemoryMb = mem.minMb,
            maxMemoryMb = root.int("javaMemory")?.takeIf { it > 0 } ?: mem.maxMb,
            jvmArgs = mem.rest.takeIf(String::isNotBlank),
            icon = SourceSupport.pngOrNull(root.str("background")?.let(dir::resolve)),
            source = cfgFile
        )
    }

    private fun readCarbon(dir: Path): FoundInstance? {
        val cfgFile = dir.resolve(CARBON)
        val root = readJsonObject(cfgFile)
        // Without game_configuration the file is not treated as a carbon instance.
        val game = root.obj("game_configuration") ?: return null
        val version = game.obj("version")
        // When the version has no Standard object, there is no game version or modloader, and
        // loaderName falls back to "custom version".
        val standard = version?.obj("Standard")
        val gameVersion = standard?.str("release")
        // Only the first object in modloaders is used, and entries that are not objects are
        // ignored.
        val modloader = (standard?.get("modloaders") as? JsonArray)
            ?.filterIsInstance<JsonObject>()
            ?.firstOrNull()
        val raw = modloader?.str("type_")
        // An empty or missing modloaders list means vanilla. A modloader whose type is unknown, or
        // resolves to vanilla, gives null rather than VANILLA.
        val type = when {
            modloader == null -> LoaderType.VANILLA
            else -> loaderByName(raw)?.takeIf { it != LoaderType.VANILLA }
        }
        val memory = game.obj("memory")
        val mem = JvmMemoryArgs.split(game.str("extra_java_args"))
        // Mods and game files are read from the instance subdirectory, not from the folder holding
        // instance.json.
        val gameDir = dir.resolve("instance")
        return FoundInstance(
            launcher = launcher,
            name = root.str("name") ?: dir.name,
            gameDir = gameDir,
            minecraftVersion = gameVersion,
            loader = type,
            loaderName = raw ?: if (standard == null) "custom version" else "vanilla",
            loaderVersion = type?.takeIf { it != LoaderType.VANILLA }
                ?.let { SourceSupport.loaderVersion(it, gameVersion, modloader?.str("version")) },
            modCount = SourceSupport.modCount(gameDir),
            minMemoryMb = memory?.int("min_mb") ?: mem.minMb,
            maxMemoryMb = memory?.int("max_mb") ?: mem.maxMb,
            jvmArgs = mem.rest.takeIf(String::isNotBlank),
            source = cfgFile
        )
    }

    /**
     * These are the config file names that scan passes to instanceDirs and that the readers open.
     */
    private companion object {
        const val CLASSIC = "config.json"
        const val CARBON = "instance.json"
    }
}
