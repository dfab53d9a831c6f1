/*
 * Passes the session map and the address map through unchanged, returned together as one pair.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.game.launch.GameSession

/**
 * The pair holds the same map instances passed in, with no filtering or copying.
 */
internal val leaderLaunchesPairing:
    suspend (Map<String, GameSession>, Map<String, String>) -> Pair<Map<String, GameSession>, Map<String, String>> =
    { sessions, addresses -> sessions to addresses }
