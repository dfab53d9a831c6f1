package com.allavel.launcher.core

import com.allavel.launcher.game.launch.LingeringGame

/** Force-closes a lingering game process. */
class GameForceCloser(private val game: LingeringGame) {
    suspend operator fun invoke() {
        // Returns only once forceClose returns, and any exception reaches the caller.
        game.forceClose()
    }
}
