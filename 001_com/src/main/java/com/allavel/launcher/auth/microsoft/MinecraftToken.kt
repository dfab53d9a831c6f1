package com.allavel.launcher.auth.microsoft

/** A Minecraft services access token and the epoch-millis at which it expires. */
data class MinecraftToken(val accessToken: String, val expiresAtMs: Long)
