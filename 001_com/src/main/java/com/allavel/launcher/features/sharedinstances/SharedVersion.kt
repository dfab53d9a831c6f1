/*
 * Serializable version entry bundling a SharedManifest with its channel, changelog and mod count,
 * which is read from the "mod_count" key and defaults to 0.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedVersion(
    val version: Int,
    val channel: String = "stable",
    val changelog: String = "",
    @SerialName("mod_count") val modCount: Int = 0,
    val manifest: SharedManifest,
)
