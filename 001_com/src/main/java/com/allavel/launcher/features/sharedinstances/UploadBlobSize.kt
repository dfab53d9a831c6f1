package com.allavel.launcher.features.sharedinstances

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a file's byte size on the IO dispatcher, since Files.size blocks.
 */
internal suspend fun uploadBlobSize(file: Path): Long = withContext(Dispatchers.IO) { Files.size(file) }
