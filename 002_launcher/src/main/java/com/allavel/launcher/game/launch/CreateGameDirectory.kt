package com.allavel.launcher.game.launch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.nio.file.Files
import java.nio.file.Path

/**
 * Create the game directory.
 *
 * Throws `IOException` on failure.
 */
internal suspend fun createGameDirectory(gameDir: Path): Path = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because these file system calls block the thread.
    Files.createDirectories(gameDir)
}
