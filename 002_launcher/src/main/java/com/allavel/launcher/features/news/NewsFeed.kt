package com.allavel.launcher.features.news

import kotlinx.serialization.Serializable

/**
 * Missing fields take these defaults when decoding.
 */
@Serializable
data class NewsFeed(
    val version: Int = 1,
    val generated: String? = null,
    val posts: List<NewsPost> = emptyList(),
)
