package com.allavel.launcher.features.news

import kotlinx.serialization.Serializable

/**
 * Which posts the user has already opened.
 */
@Serializable
data class NewsReadState(
    /** Post ids the user has opened. */
    val read: Set<String> = emptySet(),
)
