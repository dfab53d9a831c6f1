package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path

private suspend fun deleteAside(aside: Path) {
    // Throws if the aside copy cannot be fully removed.
    FileTrees.deleteRecursively(aside, throwOnFailure = true)
}
