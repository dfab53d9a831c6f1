package com.allavel.launcher.features.client

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.game.loaders.LoaderType

/**
 * Look up the catalog build for [mc] under the selected [LoaderType] and, if
 * there is none, fall back to Fabric.
 */
internal suspend fun checkClientBuild(
    services: AppServices,
    mc: String?,
    loader: MutableState<LoaderType>,
) {
    // With no version selected, the loader is left unchanged.
    val version = mc ?: return
    val build = services.clientCatalog.build(version, loader.value)
    // The Fabric fallback is not checked for a build either.
    if (build == null) {
        loader.value = LoaderType.FABRIC
    }
}
