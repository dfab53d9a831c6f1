/*
 * Stores a window size as a width and height pair, serializable with kotlinx.serialization.
 */
package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * No range check is made, so zero or negative sizes are accepted.
 */
@Serializable
data class WindowResolution(val width: Int, val height: Int)
