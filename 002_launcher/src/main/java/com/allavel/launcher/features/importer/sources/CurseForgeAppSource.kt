/*
 * Turns each CurseForge app instance folder into a FoundInstance. scan picks the folder that holds
 * instances, SourceSupport.instanceDirs returns the subdirectories that contain MARKER, and read
 * parses that JSON. Version, loader, memory, JVM arguments, icon and last-played time come from
 * the JSON, with fallbacks when fields are absent.
 */
package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.JvmMemoryArgs
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.bool
import com.allavel.launcher.features.importer.int
import com.allavel.launcher.features.importer.obj
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.DetectionEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name

/**
 * Import depuis le gestionnaire CurseForge (« CurseForge Launcher »). Chaque instance a un
 * `minecraftinstance.json` à sa racine. Vanilla ou moddé, il est lu de la même façon via la
 * `baseModLoader`.
 */
internal class CurseForgeAppSource : ExternalSource {

    override val launcher = ExternalLauncher.CURSEFORGE

    /**
     * On macOS the default root is under Documents; on every other OS it sits directly under the
     * home directory.
     */
    override fun defaultRoots(e: DetectionEnvironment): List<Path> = when (e.os) {
        OsFamily.MACOS -> listOf(e.home.resolve("Documents/curseforge/minecraft/Instances"))
        else -> listOf(e.home.resolve("curseforge/minecraft/Instances"))
    }

    override fun recognizes(root: Path): Boolean =
        root.name == "Instances" && Files.isDirectory(root)

    override fun scan(root: Path): List<FoundInstance> {
        // Accepts either the CurseForge folder, whose minecraft/Instances exists, or its minecraft
        // folder; the Instances fallback is not checked for existence.
        val instancesDir = root.resolve("minecraft/Instances").takeIf(Files::isDirectory)
            ?: root.resolve("Instances")
        return SourceSupport.instanceDirs(root, MARKER, instancesDir).map { read(it) }
    }

    private fun read(dir: Path): FoundInstance {
        val marker = dir.resolve(MARKER)
        val root = readJsonObject(marker)
        val base = root.obj("baseModLoader")

        val mcVersion = root.str("gameVersion") ?: base?.str("minecraftVersion")
        val baseName = base?.str("name")
        // The loader prefix is the part of the name before the first dash, so "forge-47.2.0" gives
        // "forge".
        val nameLoader = baseName?.substringBefore('-')
        val loader = if (base == null) {
            LoaderType.VANILLA
        } else {
            // A loader found by name wins unless it is VANILLA; otherwise the numeric type
            // decides, and an unknown code leaves the loader null.
            loaderByName(nameLoader)?.takeIf { it != LoaderType.VANILLA }
                ?: when (base.int("type")) {
                    1 -> LoaderType.FORGE
                    4 -> LoaderType.FABRIC
                    5 -> LoaderType.QUILT
                    6 -> LoaderType.NEOFORGE
                    else -> null
                }
        }
        // forgeVersion is preferred, else the second dash-separated part of the name, so
        // "fabric-0.15.7-1.20.1" gives "0.15.7".
        val loaderVer = base?.str("forgeVersion") ?: baseName?.split('-')?.getOrNull(1)
        val jvm = JvmMemoryArgs.split(root.str("javaArgsOverride"))

        return FoundInstance(
            launcher = launcher,
            name = root.str("name") ?: dir.name,
            gameDir = dir,
            minecraftVersion = mcVersion,
            loader = loader,
            loaderName = baseName ?: "vanilla",
            loaderVersion = if (loader == LoaderType.VANILLA) null else SourceSupport.loaderVersion(
                loader, mcVersion, loaderVer
            ),
            modCount = SourceSupport.modCount(dir),
            minMemoryMb = jvm.minMb,
            maxMemoryMb = root.int("allocatedMemory")
                ?.takeIf { root.bool("isMemoryOverride") == true && it > 0 }
                ?: jvm.maxMb,
            jvmArgs = jvm.rest.ifBlank { null },
            icon = SourceSupport.pngOrNull(
                root.str("profileImagePath")?.let { p -> runCatching { Paths.get(p) }.getOrNull() }
            ),
            source = marker,
            lastPlayedAt = parseTime(root.str("lastPlayed")),
        )
    }

    private companion object {
        const val MARKER = "minecraftinstance.json"
    }
}
