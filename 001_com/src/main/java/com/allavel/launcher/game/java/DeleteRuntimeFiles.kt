/*
 * Removes a runtime folder and everything under it.
 */
package com.allavel.launcher.game.java

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path

suspend fun deleteRuntimeFiles(dir: Path) {
    FileTrees.deleteRecursively(dir)
}
