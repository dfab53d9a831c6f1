/*
 * Pings a server on this device's loopback address at the given port and returns the status it
 * reports.
 */
package com.allavel.launcher.features.ingame

import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.servers.protocol.ServerListPing
import com.allavel.launcher.features.servers.protocol.ServerStatus

internal suspend fun pingLocalServer(port: Int): ServerStatus =
    ServerListPing.ping(ServerAddress("127.0.0.1", port, true), 3_000)
