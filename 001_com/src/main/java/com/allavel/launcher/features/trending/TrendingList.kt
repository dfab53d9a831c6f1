/*
 * Serializable trending listing whose defaults let decoding accept input missing any of its keys.
 */
package com.allavel.launcher.features.trending

import kotlinx.serialization.Serializable

@Serializable
data class TrendingList(
    val type: String = "",
    val since: String = "",
    val items: List<TrendingEntry> = emptyList(),
)
