package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; renaming properties breaks reading stored tokens.
 */
@Serializable
private data class StoredMinecraftToken(
    val token: String,
    val expiresAt: Long,
)
