package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.LauncherProfilesFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject

/**
 * Picks which game version to import from a shared launcher folder, using the
 * profiles in launcher_profiles.json and the versions installed under `versions/`.
 */
object SharedFolderVersion {

    /**
     * @param preferred ids to consider after the profile ids and before the
     *   versions found under `versions/`.
     */
    fun pick(root: Path, preferred: List<String> = emptyList()): OfficialProfilesSource.ParsedVersion? {
        val hasMods = SourceSupport.modCount(root) > 0
        val installed = installedVersions(root)
        val knownIds = installed.map { it.id }

        val fromProfiles = profileIds(root, installed)
        // distinct() keeps the first occurrence, so a profile id keeps its place ahead of the same
        // id in preferred or under versions/.
        val candidates = (fromProfiles + preferred + knownIds).distinct()

        val files = installed.filter { SafePaths.isSafeFileName(it.id) }.associate { it.id to it.json }

        val parsed = candidates.mapNotNull { id ->
            val json = if (id in files) files[id] else VersionJsons.read(root, id)
            VersionJsons.parse(id, json)
        }.filter { it.loader != null && ModpackPlan.isSafeVersionId(it.mc) }

        // A folder with mods prefers a version that runs a mod loader.
        if (hasMods) parsed.firstOrNull { it.loader != LoaderType.VANILLA }?.let { return it }

        // Null when no candidate has a loader and a safe mc id.
        return parsed.firstOrNull()
    }

    /** Versions installed as versions/<id>/<id>.json, highest id first. */
    private fun installedVersions(root: Path): List<Installed> {
        val versionsDir = root.resolve("versions")
        if (!isDir(versionsDir)) return emptyList()
        // Files.list holds the directory open until the stream is closed.
        return Files.list(versionsDir).use { stream -> stream.filter { isDir(it) }.toList() }
            .mapNotNull { dir ->
                val json = dir.resolve("${dir.name}.json")
                if (readableFile(json)) dir.name to json else null
            }
            .sortedByDescending { it.first }
            .map { (id, json) -> Installed(id, runCatching { readJsonObject(json) }.getOrNull()) }
    }

    private class Installed(val id: String, val json: JsonObject?) {
        val type get() = json?.let { str(it, "type") }
        val releaseTime get() = json?.let { str(it, "releaseTime") }
    }

    /**
     * Version ids of the profiles that point at this folder, most recently used first.
     *
     * The launcher's own profiles (ids starting with `allavel-`) are skipped.
     */
    private fun profileIds(root: Path, installed: List<Installed>): List<String> {
        val profilesFile = LauncherProfilesFile.choose(root)
        if (!readableFile(profilesFile)) return emptyList()
        val profiles = runCatching { readJsonObject(profilesFile) }.getOrNull()
            ?.get("profiles") as? JsonObject ?: return emptyList()

        return profiles.mapNotNull { (key, value) ->
            val profile = value as? JsonObject ?: return@mapNotNull null
            if (key.startsWith("allavel-")) return@mapNotNull null

            // A profile can point anywhere. One at some other folder is not this one.
            val gameDir = str(profile, "gameDir")?.let {
                runCatching { root.resolve(Paths.get(it)).toAbsolutePath().normalize() }.getOrNull()
            }
            // A profile with no gameDir, or one that fails to resolve, counts as this folder. A
            // relative gameDir resolves against root.
            if (gameDir != null && gameDir != root.toAbsolutePath().normalize()) return@mapNotNull null

            // latest-release picks the installed release with the greatest releaseTime, compared
            // as strings. A missing releaseTime counts as empty and loses. latest-snapshot also
            // accepts releases.
            val id = when (val v = str(profile, "lastVersionId") ?: str(profile, "type")) {
                "latest-release" -> installed.filter { it.type == "release" }.maxByOrNull { it.releaseTime.orEmpty() }?.id
                "latest-snapshot" -> installed.filter { it.type == "snapshot" || it.type == "release" }
                    .maxByOrNull { it.releaseTime.orEmpty() }?.id
                else -> v
            } ?: return@mapNotNull null

            // Profiles with no parsable lastUsed get 0 and sort after every dated one.
            id to (parseTime(str(profile, "lastUsed")) ?: 0L)
        }
            .sortedByDescending { it.second }
            .map { it.first }
    }
}
