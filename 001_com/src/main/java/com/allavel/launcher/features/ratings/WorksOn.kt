/*
 * Serialized version-and-loader entry; a missing count or average decodes as zero.
 */
package com.allavel.launcher.features.ratings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorksOn(
    @SerialName("mc_version") val mcVersion: String,
    val loader: String,
    val count: Int = 0,
    val average: Double = 0.0,
)
