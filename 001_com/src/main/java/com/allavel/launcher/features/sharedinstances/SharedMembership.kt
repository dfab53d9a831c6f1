/*
 * Decodes membership data with kotlinx.serialization; a missing beta_tester key reads as false and
 * a missing rating as null.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedMembership(
    @SerialName("beta_tester")
    val betaTester: Boolean = false,
    val rating: Int? = null
)
