package com.allavel.launcher.game.launch

import java.nio.file.Files
import java.nio.file.Path

/** Crée le `gameDir`. */
internal class PrewarmGameDir(private val gameDir: Path) {
    /**
     * Creates missing parents too. An existing directory is not an error, but a plain file at
     * gameDir is.
     */
    suspend operator fun invoke(): Path = Files.createDirectories(gameDir)
}
