package com.allavel.launcher.game.launch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates the game directory ahead of the launch. Safe to repeat: an existing
 * directory is left as it is.
 */
internal suspend fun prewarmGameDirectory(gameDir: Path): Path = withContext(Dispatchers.IO) {
    // Also creates missing parent directories, and fails if the path exists but is not a
    // directory.
    Files.createDirectories(gameDir)
}
