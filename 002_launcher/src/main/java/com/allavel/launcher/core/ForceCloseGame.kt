package com.allavel.launcher.core

import com.allavel.launcher.game.launch.LingeringGame

/** Force-closes a lingering game. */
internal suspend fun forceCloseGame(game: LingeringGame) {
    // No runCatching here, so a failed force-close reaches the caller.
    game.forceClose()
}
