/*
 * Deletes an installation's work directory tree, running the blocking file-system walk on the IO
 * dispatcher rather than the caller's thread.
 */
package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes the per-installation work directory. */
internal suspend fun deleteWorkDirectory(work: Path) {
    withContext(Dispatchers.IO) { FileTrees.deleteRecursively(work, true) }
}
