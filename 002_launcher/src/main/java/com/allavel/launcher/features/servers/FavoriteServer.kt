package com.allavel.launcher.features.servers

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; renaming one breaks stored favorites.
 */
@Serializable
data class FavoriteServer(
    val id: String,
    val name: String,
    val address: String,
    val addedAt: Long,
)
