package com.allavel.launcher.features.news

import kotlinx.serialization.Serializable

/**
 * Versioned news feed: a schema version, an optional generation timestamp
 * kept as a raw string, and the list of posts.
 */
@Serializable
public data class NewsFeed(
    val version: Int = 1,
    val generated: String? = null,
    val posts: List<NewsPost> = emptyList(),
)
