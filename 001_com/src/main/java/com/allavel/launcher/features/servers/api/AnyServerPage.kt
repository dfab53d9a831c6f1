package com.allavel.launcher.features.servers.api

import kotlinx.serialization.Serializable

/**
 * Página paginada: `{ "servers": [...], "total": N, "limit": L, "offset": O }`.
 */
@Serializable
data class AnyServerPage(
    val servers: List<AnyServerEntry> = emptyList(),
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
)
