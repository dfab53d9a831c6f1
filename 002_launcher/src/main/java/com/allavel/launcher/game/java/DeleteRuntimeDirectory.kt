package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees

import java.nio.file.Path

/** Suspendable wrapper around the shared recursive remover. */
private suspend fun deleteRuntimeDirectory(dir: Path) = FileTrees.deleteRecursively(dir)
