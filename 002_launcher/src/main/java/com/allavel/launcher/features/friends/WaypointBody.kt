package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class WaypointBody(
    val to: String,
    val server: String,
    val name: String,
    val x: Int,
    val y: Int,
    val z: Int,
    val dimension: String,
    val color: Int,
)
