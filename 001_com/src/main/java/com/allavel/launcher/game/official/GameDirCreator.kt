/*
 * Creates the game directory and missing parents, returning its path.
 */
package com.allavel.launcher.game.official

import java.nio.file.Path

class GameDirCreator(private val gameDir: Path) {
    suspend operator fun invoke(): Path =
        java.nio.file.Files.createDirectories(gameDir)
}
