package com.allavel.launcher.features.hosting.plugins

/** A plugin file together with a release it can be updated to. */
data class PluginUpdate(
    val fileName: String,
    /** Version of the installed plugin, or null when unknown. */
    val current: String?,
    val release: PluginRelease
)
