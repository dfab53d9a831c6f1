/*
 * Decodes effective_plan into plan, defaulting to "free"; absent limits or usage fall back to
 * default-constructed objects.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelayMe(
    @SerialName("effective_plan") val plan: String = "free",
    val limits: RelayLimits = RelayLimits(),
    val usage: RelayUsage = RelayUsage(),
)
