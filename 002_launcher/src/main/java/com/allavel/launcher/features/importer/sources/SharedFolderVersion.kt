package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.LauncherProfilesFile
import kotlinx.serialization.json.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name

/**
 * Picks the version to use for a game directory.
 *
 * Candidates, in order: the versions of this directory's non-Allavel launcher profiles
 * (most recently used first), the preferred ids, then the installed versions
 * (most recently modified first). Only candidates that resolve with a loader and a safe
 * Minecraft version count. With mods present, the first non-vanilla one wins;
 * otherwise the first one.
 */
object SharedFolderVersion {

    private class Installed(val id: String, val json: JsonObject?) {
        val type get() = json?.let { it.str("type") }
        val releaseTime get() = json?.let { it.str("releaseTime") }
    }

    private fun installedVersions(root: Path): List<Installed> {
        val dir = root.resolve("versions")
        if (!dir.isDir()) return emptyList()
        // An unreadable modification time counts as 0 and sorts last.
        return Files.list(dir).use { it.filter { d -> d.isDir() }.toList() }
            .mapNotNull { d ->
                val j = d.resolve("${d.name}.json")
                // Directories without a matching "<name>.json" are not installed versions.
                if (!readableFile(j)) null else (d.name to j)
            }
            .sortedByDescending { (_, j) -> runCatching { Files.getLastModifiedTime(j).toMillis() }.getOrDefault(0L) }
            .map { (id, j) -> Installed(id, runCatching { readJsonObject(j) }.getOrNull()) }
    }

    /** Version ids used by the non-Allavel profiles of this directory's launcher profiles, most recently used first. */
    private fun profileIds(root: Path, installed: List<Installed>): List<String> {
        val file = LauncherProfilesFile.choose(root)
        if (!readableFile(file)) return emptyList()
        val profiles = runCatching { readJsonObject(file)["profiles"] as? JsonObject }.getOrNull()
            ?: return emptyList()
        return profiles.mapNotNull { (key, value) ->
            val p = value as? JsonObject ?: return@mapNotNull null
            if (key.startsWith("allavel-")) return@mapNotNull null
            val gameDirStr = p.str("gameDir")
            val gameDir = gameDirStr?.let { runCatching { root.resolve(Paths.get(it)).toAbsolutePath().normalize() }.getOrNull() }
            // A relative gameDir resolves against root. Profiles with no gameDir count as this
            // directory; profiles pointing elsewhere are dropped.
            if (gameDir != null && gameDir != root.toAbsolutePath().normalize()) return@mapNotNull null
            // A missing releaseTime compares as an empty string, so those versions only win when
            // nothing else matches. A version whose JSON failed to parse has a null type and never
            // matches latest-release or latest-snapshot.
            val ref = p.str("lastVersionId") ?: p.str("type")
            val resolved = when (ref) {
                "latest-release" -> installed.filter { it.type == "release" }.maxByOrNull { it.releaseTime ?: "" }?.id
                "latest-snapshot" -> installed.filter { it.type == "snapshot" || it.type == "release" }
                    .maxByOrNull { it.releaseTime ?: "" }?.id
                else -> ref
            } ?: return@mapNotNull null
            // A missing or unparseable lastUsed sorts as 0, after every dated profile.
            resolved to (parseTime(p.str("lastUsed")) ?: 0L)
        }.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * @param preferred version ids to try after the profile versions and before the installed ones.
     */
    fun pick(root: Path, preferred: List<String> = emptyList()): OfficialProfilesSource.ParsedVersion? {
        val hasMods = SourceSupport.modCount(root) > 0
        val installed = installedVersions(root)

        // distinct keeps the first occurrence, so an id keeps its highest-priority position.
        val idsToTry = (profileIds(root, installed) + preferred + installed.map { it.id }).distinct()
        // An installed id keeps its already-read JSON even when that is null after a failed parse,
        // so the file is not read again. Ids that are not safe file names, or not installed, go
        // through VersionJsons.read instead.
        val parsedMap = installed.filter { SafePaths.isSafeFileName(it.id) }.associate { it.id to it.json }

        val resolved = idsToTry.mapNotNull { id ->
            VersionJsons.parse(id, if (id in parsedMap) parsedMap[id] else VersionJsons.read(root, id))
        }.filter { it.loader != null && ModpackPlan.isSafeVersionId(it.mc) }

        // With mods present, a non-vanilla version beats vanilla.
        return (if (hasMods) resolved.firstOrNull { it.loader != LoaderType.VANILLA } else null)
            ?: resolved.firstOrNull()
    }
}
