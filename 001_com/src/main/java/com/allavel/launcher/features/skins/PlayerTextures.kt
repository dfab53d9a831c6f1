package com.allavel.launcher.features.skins

/** A player's current textures from the session server; null urls when none is applied. */
data class PlayerTextures(
    val uuid: String,
    val name: String,
    val skinUrl: String?,
    val isSlim: Boolean,
    val capeUrl: String?,
)
