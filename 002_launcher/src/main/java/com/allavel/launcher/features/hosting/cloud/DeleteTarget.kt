package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Files
import java.nio.file.Path

/**
 * Delete the local target if it exists.
 */
private suspend fun deleteTarget(target: Path): Boolean =
    Files.deleteIfExists(target)
