/*
 * Finds Feather Client Fabric installs: scan lists the `<version>-fabric.json` files under the
 * root's versions folder, parses each with VersionJsons and builds one FoundInstance per file, all
 * sharing the root as game directory. Mod jars come from a per-install folder in the sibling
 * `.feather` directory, else from shared temp jars, and are imported as extraFiles under `mods/`
 * while the root's own mods folder is left out of include.
 */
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
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/** Feather Client : installations Fabric trouvées dans `feather-versions`. */
class FeatherSource : ExternalSource {
    override val launcher = ExternalLauncher.FEATHER
    override fun defaultRoots(e: DetectionEnvironment): List<Path> = minecraftDirs(e)
    override fun recognizes(root: Path): Boolean = root.resolve(VERSIONS).isDir()

    override fun scan(root: Path): List<FoundInstance> {
        if (!recognizes(root)) return emptyList()
        val installs = Files.list(root.resolve(VERSIONS)).use { s ->
            s.filter { it.name.matches(FABRIC) && readableFile(it) }.sorted().toList()
        }
        return installs.map { json ->
            val id = json.name.removeSuffix(".json")
            // The `!!` holds because installs passed the same regex; "1.20.1-fabric.json" gives mc
            // "1.20.1" and id "1.20.1-fabric".
            val (mc) = FABRIC.matchEntire(json.name)!!.destructured
            // Unreadable or malformed JSON becomes null, so the instance still appears with
            // loaderName "fabric" and no loader version.
            val parsed = VersionJsons.parse(id, runCatching { readJsonObject(json) }.getOrNull(), mc)
            // Mods hors launcher : user-mods de la version (.jar) ; repli
            // sur feather-mods/*.temp.jar quand une seule installation existe.
            val explicitMods = jars(root.resolveSibling(".feather").resolve("user-mods").resolve(id), ".jar")
            val mods = explicitMods.ifEmpty {
                // With two or more installs the shared folder is not used, so those installs
                // import no extra mods.
                if (installs.size == 1) jars(root.resolve("feather-mods"), ".temp.jar") else emptyList()
            }
            // A parsed loader other than FABRIC is dropped to null, while its loaderName is still
            // kept.
            FoundInstance(
                launcher = launcher, name = "Feather $mc Fabric",
                gameDir = root, minecraftVersion = mc,
                loader = parsed?.loader?.takeIf { it == LoaderType.FABRIC },
                loaderName = parsed?.loaderName ?: "fabric",
                loaderVersion = parsed?.loaderVersion, modCount = mods.size,
                source = json,
                include = MINECRAFT_USER_CONTENT - "mods",
                extraFiles = mods,
            )
        }
    }

    override fun extras(root: Path): SourceExtras =
        if (!recognizes(root)) SourceExtras()
        else SourceExtras(notes = listOf(UiText.of(ImporterStrings.noteFeather)))

    /** Target `mods/<fichier>.jar` ; fichiers liens/jonctions refusés. */
    private fun jars(dir: Path, suffix: String) = if (!dir.isDir()) emptyList() else
        Files.list(dir).use { s ->
            s.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(it) &&
                it.name.endsWith(suffix, true) }.sorted().toList()
        }.mapNotNull { f ->
            val base = f.name.dropLast(suffix.length) + ".jar"
            // With suffix ".temp.jar", "Sodium.temp.jar" becomes target "mods/Sodium.jar"; names
            // rejected by isSafeFileName are skipped.
            if (SafePaths.isSafeFileName(base)) ExtraFile(f, "mods/$base") else null
        }

    private companion object {
        const val VERSIONS = "feather-versions"
        /**
         * The version part must start with a digit and contain no slash or backslash.
         */
        val FABRIC = Regex("""^(\d[^/\\]*?)-fabric\.json$""")
    }
}
