package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/**
 * Senast hämtade fjärrflaggor, med tidpunkt för hämtningen.
 */
@Serializable
data class CachedRemoteFlags(
    val fetchedAt: Long = 0,
    val set: com.allavel.launcher.core.settings.RemoteFlagSet = com.allavel.launcher.core.settings.RemoteFlagSet(),
)
