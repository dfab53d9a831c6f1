package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path

/** Deletes the staging area recursively. */
private suspend fun deleteStaging(staging: Path?): Result<Unit> =
    runCatching { FileTrees.deleteRecursively(staging!!) }
