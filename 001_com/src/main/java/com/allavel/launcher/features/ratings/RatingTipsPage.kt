package com.allavel.launcher.features.ratings

import kotlinx.serialization.Serializable

/** `{tips:[…],total,offset,limit}`. */
@Serializable
data class RatingTipsPage(
    val tips: List<RatingTip> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
)
