package com.allavel.launcher.features.cloud.panel

/** État des joueurs. */
data class PanelPlayers(
    val whitelist: List<PanelPlayer>,
    val ops: List<PanelPlayer>,
    val whitelistEnabled: Boolean?,
    val onlineMode: Boolean?,
)
