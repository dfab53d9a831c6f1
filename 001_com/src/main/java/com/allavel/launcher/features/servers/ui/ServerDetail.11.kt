package com.allavel.launcher.features.servers.ui

import androidx.compose.runtime.Composable
import com.allavel.launcher.features.servers.ServerListing

@Composable
private fun ServerDetailContent(
    listing: ServerListing
) : Unit = Unit

@Composable
private fun DetailsCard(
    listing: ServerListing
) : Unit = Unit

// Port given after the last ':' of the address, or the standard Minecraft port.
private fun defaultConnectPort(
    address: String
) : Int = address.substringAfterLast(':', "").toIntOrNull() ?: 25565

/**
 * Always returns 25565, the standard Minecraft port, whatever game is passed in.
 */
private fun defaultMinecraftPort(
    game: GameServer
) : Int = 25565

private suspend fun connectPoll(
    profileId: String,
    serverName: String,
    address: String,
    port: Int
) : Unit = Unit

internal fun ConnectEvent.toUiState(
    serverName: String
) : Unit = Unit
