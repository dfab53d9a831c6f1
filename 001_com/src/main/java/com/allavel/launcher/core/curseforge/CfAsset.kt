package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/** An image of a mod (its logo or a screenshot). */
@Serializable
data class CfAsset(
    val id: Int = 0,
    val title: String = "",
    val thumbnailUrl: String? = null,
    val url: String? = null,
)
