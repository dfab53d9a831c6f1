package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Microsoft OAuth token-endpoint response. `refresh_token` may be absent; `expires_in`
 * defaults to one hour when missing.
 */
@Serializable
data class MsaTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 3600,
)
