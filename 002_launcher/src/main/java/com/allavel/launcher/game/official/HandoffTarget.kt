package com.allavel.launcher.game.official

import com.allavel.launcher.game.launch.QuickPlay

/**
 * Where the player is handed off to: a multiplayer server or a singleplayer world.
 */
sealed interface HandoffTarget {
    data class Server(val address: String) : HandoffTarget     // host[:port]
    data class World(val folder: String) : HandoffTarget       // world folder name
    companion object {
        /**
         * Port 25565 is the default server port and is dropped, so port 25570 on host a gives
         * a:25570. A null input gives null.
         */
        fun of(quickPlay: QuickPlay?): HandoffTarget? = when (quickPlay) {
            null -> null
            is QuickPlay.Multiplayer -> Server(
                if (quickPlay.port == 25565) quickPlay.host else "${quickPlay.host}:${quickPlay.port}")
            is QuickPlay.Singleplayer -> World(quickPlay.worldFolder)
        }
    }
}
