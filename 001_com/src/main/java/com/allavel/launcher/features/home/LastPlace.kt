package com.allavel.launcher.features.home

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.Serializable

/**
 * Where the player was last in a game: either inside a single-player world or
 * connected to a multiplayer server.
 */
@Serializable
sealed interface LastPlace {
    @Serializable
    @StabilityInferred(parameters = 1)
    data class World(val folder: String, val name: String) : LastPlace

    /**
     * Stored data without a port decodes to 25565, the default Minecraft port, so label then shows
     * the bare host.
     */
    @Serializable
    @StabilityInferred(parameters = 1)
    data class Server(val host: String, val port: Int = 25565) : LastPlace {
        /** `host`, or `host:port` when not on the default Minecraft port. */
        val label: String get() = if (port == 25565) host else "$host:$port"
    }
}
