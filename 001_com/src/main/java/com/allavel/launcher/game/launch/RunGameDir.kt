package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path

/** Crée le `gameDir`. */
internal class RunGameDir(private val gameDir: Path) {
    /**
     * Missing parent folders are created too. An already existing directory does not fail.
     */
    suspend operator fun invoke(): Path = Files.createDirectories(gameDir)
}
