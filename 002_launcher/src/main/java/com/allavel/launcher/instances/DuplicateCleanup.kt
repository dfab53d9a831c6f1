package com.allavel.launcher.instances

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Files

private class DuplicateCleanup(
    private val manager: InstanceManager,
    private val newId: String,
) {
    fun run(): Result<Boolean> {
        FileTrees.deleteRecursively(manager.gameDir(newId), true)
        // The Result reflects only the icon deletion; true means an icon file existed and was
        // removed.
        return runCatching { Files.deleteIfExists(manager.paths.customIcon(newId)) }
    }
}
