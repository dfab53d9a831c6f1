/*
 * Immutable record of one saved server, with its add time in epoch milliseconds, serializable
 * through kotlinx.serialization.
 */
package com.allavel.launcher.features.servers

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteServer(
    val id: String,
    val name: String,
    val address: String,
    val addedAtEpochMs: Long
)
