package com.allavel.launcher.game.client

/**
 * Extra JVM / game arguments the client needs, produced per delivery path.
 */
data class ClientLaunchArgs(
    val jvm: List<String>,
    val game: List<String>,
)
