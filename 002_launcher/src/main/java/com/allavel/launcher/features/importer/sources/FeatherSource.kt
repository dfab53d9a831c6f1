package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.ExtraFile
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.importer.SourceExtras
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Import depuis Feather Launcher. Chaque profil Fabric se trouve dans
 * `feather-versions/<mcVersion>-fabric.json`.
 *
 * Les mods de chaque version sont lus sous `.feather/user-mods/<identifiant>`.
 */
internal class FeatherSource : ExternalSource {

    override val launcher = ExternalLauncher.FEATHER

    override fun defaultRoots(e: DetectionEnvironment): List<Path> = minecraftDirs(e)

    override fun recognizes(root: Path): Boolean = root.resolve(VERSIONS).isDir()

    override fun scan(root: Path): List<FoundInstance> {
        if (!recognizes(root)) return emptyList()
        // Sorting keeps the profile order stable, and the list size decides whether the
        // `feather-mods` fallback applies.
        val profiles = Files.list(root.resolve(VERSIONS)).use { raw ->
            raw.filter { file -> FABRIC.matches(file.name) && file.readableFile() }
                .sorted()
                .toList()
        }

        return profiles.map { profile ->
            val identity = profile.name.removeSuffix(".json")
            // Every profile already passed `FABRIC.matches` on this name, so the match is never
            // null; "1.20.1-fabric.json" gives "1.20.1".
            val minecraft = FABRIC.matchEntire(profile.name)!!.groupValues[1]
            // A profile that cannot be read passes a null root instead of aborting the whole scan.
            val metadata = VersionJsons.parse(
                identity = identity,
                root = runCatching { profile.readJsonObject() }.getOrNull(),
                minecraftFallback = minecraft,
            )
            // The mods for a version sit in `.feather/user-mods/<identity>` next to root, so
            // "1.20.1-fabric" reads `.feather/user-mods/1.20.1-fabric`.
            val sameVersionMods = root.resolveSibling(".feather")
                .resolve("user-mods")
                .resolve(identity)
                .jars(".jar")
                .ifEmpty {
                    // Repli sur `feather-mods` : ce dossier ne peut être rattaché sans ambiguïté
                    // que si une seule version est présente.
                    if (profiles.size == 1) root.resolve("feather-mods").jars(".temp.jar")
                    else emptyList()
                }

            // All profiles share root as their source directory.
            FoundInstance(
                launcher = launcher,
                name = "Feather $minecraft Fabric",
                sourceDir = root,
                minecraftVersion = minecraft,
                loaderType = metadata?.loader?.takeIf { it == LoaderType.FABRIC },
                loaderName = metadata?.loaderName ?: "fabric",
                loaderVersion = metadata?.loaderVersion,
                modCount = sameVersionMods.size,
                marker = profile,
                extraFiles = sameVersionMods,
                ownedFileNames = MINECRAFT_USER_CONTENT - "mods",
            )
        }
    }

    override fun extras(root: Path): SourceExtras =
        if (recognizes(root)) SourceExtras(notes = listOf(UiText.of(ImporterStrings.noteFeather)))
        else SourceExtras()

    private fun Path.jars(suffix: String): List<ExtraFile> {
        if (!isDir()) return emptyList()
        return Files.list(this).use { raw ->
            raw.filter { file ->
                    Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(file) &&
                        file.name.endsWith(suffix, ignoreCase = true)
                }
                .sorted()
                .toList()
                .mapNotNull { jar ->
                    val destination = jar.name.dropLast(suffix.length) + ".jar"
                    if (!SafePaths.isSafeFileName(destination)) null
                    else ExtraFile(source = jar, relativePath = "mods/$destination")
                }
        }
    }

    private companion object {
        const val VERSIONS = "feather-versions"

        // Profil Fabric `<mcVersion>-fabric.json` ; le groupe capture la version Minecraft.
        val FABRIC = Regex("^(\\d[^/\\\\]*?)-fabric\\.json$")
    }
}
