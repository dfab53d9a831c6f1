package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.JvmMemoryArgs
import com.allavel.launcher.features.importer.SourceExtras
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.game.loaders.LoaderMetaApi
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.game.official.LauncherProfilesFile
import com.allavel.launcher.game.official.OfficialLauncherDetector
import kotlinx.serialization.json.JsonObject
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isRegularFile

/**
 * The official Mojang launcher (including the Flatpak install).
 * Profiles live in `launcher_profiles.json` under the Minecraft dir, each naming a version id —
 * vanilla, or a `fabric-loader-…` / `quilt-loader-…` / `<mc>-forge-…` / `neoforge-…` id we map back to
 * a loader.
 */
class OfficialProfilesSource : ExternalSource {
    override val launcher = ExternalLauncher.OFFICIAL

    override fun defaultRoots(e: DetectionEnvironment): List<Path> = listOfNotNull(
        OfficialLauncherDetector.defaultMinecraftDir(e),
        if (e.os == OsFamily.LINUX) e.home.resolve(".var/app/com.mojang.Minecraft/.minecraft") else null,
    )

    override fun recognizes(root: Path) = root.resolve("launcher_profiles.json").isRegularFile()

    // Either account file counts.
    override fun extras(root: Path): SourceExtras {
        if (!recognizes(root)) return SourceExtras()
        // The same account may appear in both files, so duplicates are dropped.
        val accounts = listOf("launcher_accounts.json", "launcher_accounts_microsoft_store.json")
            .flatMap { name -> AccountFiles.official(root.resolve(name)) }
            .distinct()
        return SourceExtras(accounts = accounts, skins = OfficialSkins.read(root))
    }

    override fun scan(root: Path): List<FoundInstance> {
        val file = LauncherProfilesFile.choose(root)
        if (!file.isRegularFile()) return emptyList()
        val profiles = readJsonObject(file)["profiles"] as? JsonObject ?: return emptyList()
        return profiles.mapNotNull { (key, el) ->
            val p = el as? JsonObject ?: return@mapNotNull null
            if (key.startsWith("allavel-")) return@mapNotNull null  // our own profile — skip.
            // A relative gameDir resolves against the root. A profile with no gameDir, or one that
            // can't be parsed as a path, is skipped.
            val gameDir = p.str("gameDir")?.let { runCatching { root.resolve(Paths.get(it)) }.getOrNull() } ?: return@mapNotNull null
            if (gameDir.toAbsolutePath().normalize() == root.toAbsolutePath().normalize()) return@mapNotNull null  // the root itself.
            read(root, key, p, gameDir, file)
        }
    }

    /** Builds the found instance for one profile. */
    private fun read(root: Path, key: String, p: JsonObject, gameDir: Path, profilesJson: Path): FoundInstance {
        // "latest-…" ids name no fixed version, so they are treated as unknown.
        val id = p.str("lastVersionId")?.takeUnless { it.startsWith("latest-") }
        val parsed = id?.let { parseVersionId(it) ?: inherited(root, it) }
        val java = JvmMemoryArgs.split(p.str("javaArgs"))
        return FoundInstance(
            launcher = launcher,
            name = p.str("name") ?: id ?: gameDir.fileName.toString(),
            gameDir = gameDir,
            minecraftVersion = parsed?.mc, loader = parsed?.loader, loaderName = parsed?.loaderName ?: id, loaderVersion = parsed?.loaderVersion,
            modCount = SourceSupport.modCount(gameDir),
            minMemoryMb = java.minMb, maxMemoryMb = java.maxMb, jvmArgs = java.rest.takeIf { it.isNotBlank() },
            source = profilesJson, entry = key,
            lastPlayedAt = parseTime(p.str("lastUsed")),
        )
    }

    data class ParsedVersion(val mc: String, val loader: LoaderType?, val loaderVersion: String?, val loaderName: String?)

    /** Falls back to the version json's `inheritsFrom`; without one the id is taken as vanilla. */
    private fun inherited(root: Path, id: String): ParsedVersion {
        val definition = root.resolve("versions").resolve(id).resolve("$id.json")
        val mc = runCatching {
            if (definition.isRegularFile()) readJsonObject(definition).str("inheritsFrom") else null
        }.getOrNull()
        /**
         * A missing or unreadable version json, or one without inheritsFrom, is taken as vanilla.
         * With inheritsFrom, the loader stays unknown and the raw id is kept as its name.
         */
        return if (mc == null) ParsedVersion(id, LoaderType.VANILLA, null, null)
        else ParsedVersion(mc, null, null, id)
    }

    companion object {
        /** Reverse-map a loader version id to mc + loader + version; null when the id isn't recognised. */
        fun parseVersionId(id: String): ParsedVersion? {
            FABRIC.matchEntire(id)?.let { return ParsedVersion(it.groupValues[2], LoaderType.FABRIC, it.groupValues[1], "fabric") }
            QUILT.matchEntire(id)?.let { return ParsedVersion(it.groupValues[2], LoaderType.QUILT, it.groupValues[1], "quilt") }
            // A NeoForge id carries no mc version, so it is looked up from the NeoForge version.
            // If that lookup fails, the whole parse is null and the caller falls back to the
            // version json.
            NEOFORGE.matchEntire(id)?.let { return ParsedVersion(LoaderMetaApi.neoForgeMinecraftVersion(it.groupValues[1]) ?: return null, LoaderType.NEOFORGE, it.groupValues[1], "neoforge") }
            FORGE.matchEntire(id)?.let {
                // The id may repeat the mc version after the marker, so it is stripped from the
                // build: "1.12.2-forge1.12.2-14.23.5.2860" gives mc "1.12.2" and build
                // "14.23.5.2860".
                val mc = it.groupValues[1]; val build = it.groupValues[2].removePrefix("$mc-")
                return ParsedVersion(mc, LoaderType.FORGE, SourceSupport.loaderVersion(LoaderType.FORGE, mc, build), "forge")
            }
            return null
        }

        /**
         * The loader version can't contain a hyphen, so "fabric-loader-0.15.11-1.20.4" splits into
         * loader "0.15.11" and mc "1.20.4".
         */
        private val FABRIC = Regex("^fabric-loader-([^-]+)-(.+)$")
        private val QUILT = Regex("^quilt-loader-([^-]+)-(.+)$")
        /**
         * The lazy group stops at the first "-forge", and its hyphen is optional:
         * "1.20.1-forge-47.2.0" gives mc "1.20.1" and build "47.2.0".
         */
        private val FORGE = Regex("^(.+?)-forge-?(.+)$")
        private val NEOFORGE = Regex("^neoforge-(.+)$")
    }
}
