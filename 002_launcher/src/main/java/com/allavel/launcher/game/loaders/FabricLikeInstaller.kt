package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.model.VersionJson
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FabricLikeInstaller(
    private val http: HttpClient,
    private val paths: LauncherPaths,
) {
    suspend fun install(meta: FabricMeta, minecraftVersion: String, loaderVersion: String): String {
        // Encoded as path segments so that characters such as '+' or spaces in a version cannot
        // change the URL path.
        val mc = minecraftVersion.encodeURLPathPart()
        val loader = loaderVersion.encodeURLPathPart()
        val raw = http.getText("${meta.base}/versions/loader/$mc/$loader/profile/json")
        val profile = launcherJson.decodeFromString<VersionJson>(raw)
        // Checked before writing, so a profile for another Minecraft version never lands on disk.
        require(profile.inheritsFrom == minecraftVersion) {
            "${meta.displayName} profile ${profile.id} does not inherit from $minecraftVersion"
        }
        withContext(Dispatchers.IO) {
            // Saved under the profile's own id, which is the value returned.
            writeAtomically(paths.versionJson(profile.id), raw)
        }
        return profile.id
    }
}
