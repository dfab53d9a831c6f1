/*
 * Serializable min and max version bounds; either field defaults to null when omitted.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionRange(
    val min: String? = null,
    val max: String? = null
)
