package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.storage.FileTrees

import java.nio.file.Path

/** Supprime le dossier temporaire d'import d'icône. */
suspend fun iconDirDeleter(dir: Path) {
    // Removes the whole directory tree, not just the icon inside it.
    FileTrees.deleteRecursively(dir, true)
}
