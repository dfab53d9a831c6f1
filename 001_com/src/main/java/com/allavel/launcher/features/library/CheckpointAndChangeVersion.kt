package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.restorepoints.RestoreReason
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

suspend fun checkpointAndChangeVersion(
    services: AppServices,
    instance: Instance,
    mc: String,
    loader: LoaderType,
    loaderVersion: String?,
) {
    // Checkpoint first so the instance can be restored to its state before the change. A null
    // loader version is left out of the label.
    services.restorePoints.checkpoint(
        instance.id,
        RestoreReason.VERSION_CHANGE,
        listOfNotNull(mc, loader.displayName, loaderVersion).joinToString(" "),
    )
    services.instances.changeVersion(instance.id, mc, loader, loaderVersion)
}
