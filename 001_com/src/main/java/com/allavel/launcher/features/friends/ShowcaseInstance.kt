package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A launcher-instance entry advertised on my player showcase. */
@Serializable
data class ShowcaseInstance(
    val name: String,
    @SerialName("mc_version") val mcVersion: String,
    val loader: String,
)
