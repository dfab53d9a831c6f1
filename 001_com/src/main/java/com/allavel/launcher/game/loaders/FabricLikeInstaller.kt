package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.model.VersionJson
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a Fabric-compatible loader profile described by [FabricMeta]:
 * fetches the loader's `/profile/json` document and writes it verbatim as the
 * version JSON.
 */
class FabricLikeInstaller(
    private val http: HttpClient,
    private val paths: LauncherPaths,
) {
    /**
     * Writes the profile to [LauncherPaths.versionJson] under the id the meta
     * reports and returns that id. Throws [IllegalArgumentException] if the
     * profile doesn't declare `inheritsFrom == minecraftVersion`.
     */
    suspend fun install(meta: FabricMeta, minecraftVersion: String, loaderVersion: String): String {
        // Both versions are encoded as URL path parts before being placed in the request path.
        val profileUrl =
            "${meta.base}/versions/loader/${minecraftVersion.encodeURLPathPart()}/" +
                    "${loaderVersion.encodeURLPathPart()}/profile/json"
        val profileText = http.getText(profileUrl)
        val profile = launcherJson.decodeFromString<VersionJson>(profileText)

        // This check runs before anything is written, so a profile for another Minecraft version
        // never reaches disk.
        require(profile.inheritsFrom == minecraftVersion) {
            "${meta.displayName} profile ${profile.id} does not inherit from $minecraftVersion"
        }

        // The fetched text is written as-is, not the decoded profile. The file name comes from the
        // profile's own id, not from loaderVersion.
        withContext(Dispatchers.IO) { writeAtomically(paths.versionJson(profile.id), profileText) }
        return profile.id
    }
}
