package com.allavel.launcher.game.launch

import com.allavel.launcher.game.PreparedGame
import java.nio.file.Path

/** Prépare le dossier des natives à partir des jars natifs du jeu. */
internal class PrepareNatives(
    private val prepared: PreparedGame,
    private val nativesDir: Path,
) {
    /**
     * Only the prepared game's native jars are used, and the Boolean comes straight from
     * NativesFolder.
     */
    suspend operator fun invoke(): Boolean = NativesFolder.prepare(prepared.nativeJars, nativesDir)
}
