/*
 * Holds one installed plugin's file name, enabled flag, and optional name, version and origin.
 */
package com.allavel.launcher.features.hosting.plugins

data class InstalledPlugin(
    val fileName: String,
    val enabled: Boolean,
    val name: String?,
    val version: String?,
    val origin: PluginOrigin?,
)
