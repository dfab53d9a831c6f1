package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.restorepoints.RestoreReason
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * Writes the automatic checkpoint and then makes the change.
 *
 * The order matters: the checkpoint has to be taken before the instance's
 * version is rewritten, so it captures the state being replaced.
 */
suspend fun changeVersionCheckpoint(
    services: AppServices,
    instance: Instance,
    mc: String,
    loader: LoaderType,
    loaderVersion: String?,
) {
    // Labelled with the version being switched to.
    services.restorePoints.checkpoint(
        instance.id,
        RestoreReason.VERSION_CHANGE,
        listOfNotNull(mc, loader.displayName, loaderVersion).joinToString(" "),
    )
    // This runs only after checkpoint returns. If checkpoint throws, this line is never reached
    // and the instance keeps its old version.
    services.instances.changeVersion(instance.id, mc, loader, loaderVersion)
}
