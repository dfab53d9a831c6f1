package com.allavel.launcher.game.launch

import com.allavel.launcher.game.PreparedGame
import com.allavel.launcher.game.java.JavaVersionInfo
import com.allavel.launcher.game.java.JavaVersionProbe

/** Sonde la version du Java préparé. */
internal class ProbeJavaInfo(private val prepared: PreparedGame) {
    /**
     * Version info comes from the same Java that preparation selected for the game.
     */
    suspend operator fun invoke(): JavaVersionInfo = JavaVersionProbe.probe(prepared.java)
}
