package com.allavel.launcher.core.discord

/**
 * What to show while a game runs.
 */
data class PresenceGame(
    val instanceName: String,
    val minecraftVersion: String,
    /** Mod loader, if any. */
    val loader: String?,
    /** Server, if any. */
    val server: String?,
    /** When the game started, in milliseconds. */
    val startedAtMillis: Long,
)
