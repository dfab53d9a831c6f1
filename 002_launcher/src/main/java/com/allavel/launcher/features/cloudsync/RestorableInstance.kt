package com.allavel.launcher.features.cloudsync

import com.allavel.launcher.features.instancetools.TemplateItem
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceSettings

/**
 * A cloud-only profile materialised locally, built from the download payload
 * and the profile's settings.
 */
data class RestorableInstance(
    val name: String,
    val minecraftVersion: String,
    val loader: LoaderType,
    /** Loader version from the profile, if one is pinned. */
    val loaderVersion: String?,
    val icon: String,
    val allavelClient: Boolean,
    val items: List<TemplateItem>,
    val settings: InstanceSettings,
)
