package com.allavel.launcher.features.playtime

/**
 * One observation about a game session of an instance: when it started, the server it was on,
 * and how many seconds in it exited.
 */
data class GameObservation(
    val instanceId: String,
    val startedAt: Long?,
    val server: String?,
    val exitedAfterSeconds: Long?,
)
