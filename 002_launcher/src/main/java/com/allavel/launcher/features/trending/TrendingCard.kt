/*
 * Holds the data for one trending project: its provider, id, title, optional icon URL and install
 * count.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider

/**
 * As a data class, equality and hashing compare all five properties.
 */
internal data class TrendingCard(
    val provider: ContentProvider,
    val projectId: String,
    val title: String,
    val iconUrl: String?,
    val installs: Int,
)
