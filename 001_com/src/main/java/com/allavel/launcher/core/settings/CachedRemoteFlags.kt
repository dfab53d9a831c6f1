package com.allavel.launcher.core.settings

import kotlinx.serialization.Serializable

/**
 * A cached remote [RemoteFlagSet] plus the time at which it was fetched.
 */
@Serializable
data class CachedRemoteFlags(val fetchedAt: Long = 0L, val set: RemoteFlagSet = RemoteFlagSet())
