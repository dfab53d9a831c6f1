package com.allavel.launcher.features.library

import kotlinx.serialization.Serializable

/**
 * The empty default lets a file without lastTab still decode.
 */
@Serializable
data class InstanceTabsFile(val lastTab: Map<String, String> = emptyMap())
