package com.allavel.launcher.features.cloud.api

/** The four player lists of a server: recent, ops, whitelist and banned. */
data class PlayerLists(
    val recent: List<PlayerEntry>,
    val ops: List<PlayerEntry>,
    val whitelist: List<PlayerEntry>,
    val banned: List<PlayerEntry>,
)
