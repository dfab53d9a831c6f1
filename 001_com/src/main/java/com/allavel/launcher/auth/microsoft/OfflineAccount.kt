package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one breaks reading saved accounts.
 */
@Serializable
data class OfflineAccount(
    val id: String,
    val name: String,
    val addedAt: Long,
)
