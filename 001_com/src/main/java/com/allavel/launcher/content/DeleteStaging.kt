package com.allavel.launcher.content

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path

/**
 * Any deletion failure is returned as a failed Result, not thrown.
 */
private suspend fun deleteStaging(staging: Path): Result<Unit> = runCatching {
    FileTrees.deleteRecursively(staging)
}
