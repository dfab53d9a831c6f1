package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees

import java.nio.file.Files
import java.nio.file.Path

/**
 * Puts the aside copy back at [dir]: deletes [dir] and, once it is gone, moves [aside]
 * into its place.
 */
private suspend fun restoreExecutableDir(dir: Path, aside: Path) {
  FileTrees.deleteRecursively(dir, true)
  // If the delete left dir behind, aside stays where it is.
  if (!Files.exists(dir)) FileTrees.move(aside, dir)
}
