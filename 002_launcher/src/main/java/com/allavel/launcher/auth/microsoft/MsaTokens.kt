/*
 * Holds the fields decoded from a Microsoft OAuth token response.
 */
package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing refresh_token or expires_in keys decode as null or 3600.
 */
@Serializable
data class MsaTokens(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    @SerialName("expires_in")
    val expiresIn: Long = 3600,
)
