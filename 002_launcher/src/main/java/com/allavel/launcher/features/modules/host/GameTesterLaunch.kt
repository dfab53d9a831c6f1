package com.allavel.launcher.features.modules.host

import com.allavel.launcher.game.launch.GameSession

/** Mata la sesión del juego. */
internal suspend fun killSession(session: GameSession) {
    // Does not call waitForExit; use GameTester.killAndWait to await exit.
    session.kill()
}
