package com.allavel.launcher.auth.allavel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ce que l'app doit connaître pour s'authentifier auprès d'Allavel : l'issuer, l'authorize URL,
 * le client, les scopes, et le redirect pointé par défaut sur un loopback local.
 */
@Serializable
data class AllavelAuthConfig(
    val issuer: String,
    @SerialName("authorize_url") val authorizeUrl: String,
    @SerialName("client_id") val clientId: String,
    val scopes: List<String> = listOf("openid", "profile", "email"),
    @SerialName("redirect_uri") val redirectUri: String = "http://127.0.0.1:53682/callback",
)
