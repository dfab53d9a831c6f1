package com.allavel.launcher.instances

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope

/**
 * Removes what a duplication wrote under [newId]: its game directory and its custom icon.
 */
class DuplicateCleanup(
    private val manager: InstanceManager,
    private val newId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Boolean> {
        FileTrees.deleteRecursively(manager.gameDir(newId), true)
        // Only the icon removal is wrapped; the Result is true when an icon file existed and was
        // deleted.
        return runCatching { Files.deleteIfExists(manager.paths.customIcon(newId)) }
    }
}
