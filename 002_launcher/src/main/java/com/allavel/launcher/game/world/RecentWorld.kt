package com.allavel.launcher.game.world

/** Un monde récent, repéré dans nos instances. */
data class RecentWorld(
    val instanceId: String,
    val world: WorldInfo,
)
