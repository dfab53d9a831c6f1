package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

/**
 * Lista de ítems sincronizados junto con su uso.
 * Ambos campos toleran ausencia y toman valores vacíos por defecto.
 */
@Serializable
data class SyncListing(
    val items: List<SyncItem> = emptyList(),
    val usage: SyncUsage = SyncUsage(),
)
