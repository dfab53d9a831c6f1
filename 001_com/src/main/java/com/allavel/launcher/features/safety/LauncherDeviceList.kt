/*
 * Serializable wrapper holding a list of launcher devices.
 */
package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * A missing devices field decodes as an empty list.
 */
@Serializable
data class LauncherDeviceList(
    val devices: List<LauncherDevice> = emptyList()
)
