package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees

import java.nio.file.Path

/** Drops the aside copy. */
private suspend fun deleteAsideCopy(aside: Path) = FileTrees.deleteRecursively(aside, true)
