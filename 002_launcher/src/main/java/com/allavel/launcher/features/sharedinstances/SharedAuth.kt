package com.allavel.launcher.features.sharedinstances

/** The current user's identity and a gate that runs [authorized] blocks with an access token. */
interface SharedAuth {
    suspend fun <T> authorized(block: suspend (accessToken: String) -> T): T
    val userId: String?
}
