package com.allavel.launcher.auth.allavel

import kotlinx.serialization.Serializable

/**
 * refreshToken may be null. Private, so only this file can build it.
 */
@Serializable
private data class StoredTokens(val accessToken: String, val refreshToken: String?, val expiresAt: Long)
