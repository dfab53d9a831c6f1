package com.allavel.launcher.auth.allavel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Token-endpoint response (`/v1/auth/token`, `/v1/auth/refresh`); [expiresIn] is in seconds. */
@Serializable
data class AllavelTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 3600,
)
