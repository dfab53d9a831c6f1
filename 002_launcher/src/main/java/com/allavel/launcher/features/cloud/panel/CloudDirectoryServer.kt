/*
 * Describes one listed server: name, message, state, player counts, addresses, plus optional
 * version, player limit and pack details.
 */
package com.allavel.launcher.features.cloud.panel

data class CloudDirectoryServer(
    val name: String,
    val motd: String,
    val version: String?,
    val state: String,
    val players: Int,
    val maxPlayers: Int?,
    val addresses: List<String>,
    val packUrl: String?,
    val packName: String?,
)
