package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * A local identity used to launch in offline mode. It carries no tokens, so
 * it never authenticates anything.
 */
@Serializable
data class OfflineAccount(
    val id: String,
    val name: String,
    val addedAt: Long,
)
