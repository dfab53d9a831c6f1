package com.allavel.launcher.features.modules.host

import com.allavel.launcher.game.launch.GameSession

/**
 * Mata la sesión y espera a que el proceso termine vía [waitForExit].
 */
internal suspend fun GameTester.killAndWait(session: GameSession) {
    session.kill()
    // Waits after kill, so the caller resumes only once waitForExit returns.
    waitForExit(session)
}
