/*
 * Immutable settings for a new local server: software and version, memory in megabytes, player
 * cap, game rules, MOTD and EULA consent.
 */
package com.allavel.launcher.features.hosting.local

data class NewLocalServer(
    val name: String,
    val software: ServerSoftware,
    val version: SoftwareVersion,
    val memoryMb: Int,
    val maxPlayers: Int,
    val gamemode: String,
    val difficulty: String,
    val motd: String,
    val onlineMode: Boolean,
    val eulaAccepted: Boolean,
)
