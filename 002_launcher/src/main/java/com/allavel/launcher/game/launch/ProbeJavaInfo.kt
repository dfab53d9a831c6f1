package com.allavel.launcher.game.launch

import com.allavel.launcher.game.PreparedGame
import com.allavel.launcher.game.java.JavaVersionInfo
import com.allavel.launcher.game.java.JavaVersionProbe

/**
 * Probes the Java runtime of the prepared game for its version info.
 */
internal suspend fun probeJavaInfo(prepared: PreparedGame): JavaVersionInfo? {
    // Only the Java path of the prepared game is probed; other fields are ignored.
    return JavaVersionProbe.probe(prepared.java)
}
