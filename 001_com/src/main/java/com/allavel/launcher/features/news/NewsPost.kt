/*
 * Holds one news post as a serializable record; only id, lang, title and date are required.
 */
package com.allavel.launcher.features.news

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class NewsPost(
    val id: String,
    val lang: String,
    val title: String,
    val date: String,
    val summary: String = "",
    val tags: List<String> = emptyList(),
    val image: String? = null,
    val url: String? = null,
    val body: String = "",
)
