package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so JSON missing them decodes to false and null.
 */
@Serializable
data class SharedMembership(
    @SerialName("beta_tester") val betaTester: Boolean = false,
    val rating: Int? = null,
)
