/*
 * Serializable queue of pending installs and a string set; defaults make every key optional when
 * decoding.
 */
package com.allavel.launcher.features.trending

import kotlinx.serialization.Serializable

@Serializable
data class TrendingQueue(
    val version: Int = 1,
    val pending: List<TrendingInstall> = emptyList(),
    val packs: Set<String> = emptySet(),
    val since: Long = 0L,
)
