/*
 * Versioned, serializable list of shares; missing fields decode as version 1 with no shares.
 */
package com.allavel.launcher.features.modpacks.share

import kotlinx.serialization.Serializable

@Serializable
data class LocalShares(
    val version: Int = 1,
    val shares: List<LocalShare> = emptyList()
)
