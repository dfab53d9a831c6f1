package com.allavel.launcher.features.hosting.worldserver

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the instance's files to a cloud server and then, if a world folder is given, its world.
 */
private class WorldServersToCloud(
    private val onProgress: (Float?, UiText) -> Unit,
    private val worldServers: WorldServers,
    private val identifier: String,
    private val instance: Instance,
    private val worldFolder: String?,
    private val replaceWorld: Boolean,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A null fraction shows progress without a known amount until the upload reports one.
        onProgress(null, UiText.of(WorldServerStrings.uploading))
        val client = worldServers.cloud()
        client.importInstance(
            serverId = identifier,
            uploads = worldServers.instanceUploads(instance),
        ) { fraction ->
            onProgress(fraction, UiText.of(WorldServerStrings.uploading))
        }
        // A null folder pushes only the instance's mods and configs. The world is imported under
        // the name "world".
        if (worldFolder != null) {
            onProgress(null, UiText.of(WorldServerStrings.copyingWorld))
            val world = worldServers.cloud()
            world.importWorld(
                serverId = identifier,
                folder = worldServers.worldDir(instance, worldFolder),
                worldName = "world",
                replace = replaceWorld,
            ) { fraction ->
                onProgress(fraction, UiText.of(WorldServerStrings.copyingWorld))
            }
        }
    }
}
