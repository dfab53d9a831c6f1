/*
 * Immutable kotlinx-serializable record pairing a named waypoint's integer coordinates, dimension
 * and color with its target and server strings.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class WaypointBody(
    val to: String, val server: String, val name: String,
    val x: Int, val y: Int, val z: Int, val dimension: String, val color: Int
)
