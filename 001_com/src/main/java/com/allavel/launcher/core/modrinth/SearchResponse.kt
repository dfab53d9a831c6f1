package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of `/v2/search`. */
@Serializable
data class SearchResponse(
    val hits: List<SearchHit> = emptyList(),
    val offset: Int = 0,
    val limit: Int = 0,
    @SerialName("total_hits") val totalHits: Int = 0,
)

/** One `/v2/search` result. Only `project_id` is required. */
@Serializable
data class SearchHit(
    @SerialName("project_id") val projectId: String,
    val slug: String? = null,
    @SerialName("project_type") val projectType: String = "mod",
    val title: String = "",
    val description: String = "",
    val author: String = "",
    @SerialName("icon_url") val iconUrl: String? = null,
    val categories: List<String> = emptyList(),
    @SerialName("display_categories") val displayCategories: List<String> = emptyList(),
    /** Game versions the project lists. */
    val versions: List<String> = emptyList(),
    /** `required`, `optional`, `unsupported` or `unknown`. */
    @SerialName("server_side") val serverSide: String? = null,
    val downloads: Long = 0,
    val follows: Long = 0,
    @SerialName("date_created") val dateCreated: String? = null,
    @SerialName("date_modified") val dateModified: String? = null,
    @SerialName("featured_gallery") val featuredGallery: String? = null,
)
