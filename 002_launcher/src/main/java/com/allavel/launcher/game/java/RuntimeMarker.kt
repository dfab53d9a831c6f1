package com.allavel.launcher.game.java

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one breaks markers already written.
 */
@Serializable
internal data class RuntimeMarker(
    val source: String,
    val component: String,
    val version: String,
    val majorVersion: Int,
    val fingerprint: String,
)
