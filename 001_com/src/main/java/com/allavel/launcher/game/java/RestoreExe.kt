package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import java.nio.file.Path

private suspend fun restoreExe(dir: Path, aside: Path) {
    FileTrees.deleteRecursively(dir, throwOnFailure = true)
    // The aside copy is moved back only once dir is fully gone.
    if (!Files.exists(dir)) FileTrees.move(aside, dir)
}
