package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

/**
 * The last world or server played, for the "jump back in" shortcut.
 */
@Serializable
internal sealed interface LastPlace {
    /** A single-player world, identified by its folder name. */
    @Serializable
    data class World(val folder: String, val name: String) : LastPlace

    /** A multiplayer server address; the port defaults to 25565. */
    @Serializable
    data class Server(val host: String, val port: Int = 25565) : LastPlace {
        /** Display label — drops the port when it's the default 25565. */
        val label: String get() = if (port == 25565) host else "$host:$port"
    }
}
