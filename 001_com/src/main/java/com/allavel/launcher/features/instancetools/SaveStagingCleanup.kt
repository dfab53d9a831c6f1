package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.storage.FileTrees
import java.nio.file.Path

// Supprime récursivement le dossier de staging de l'enregistrement.
internal class SaveStagingCleanup(private val staging: Path) {
    /**
     * The whole staging tree is removed, so nothing kept there survives.
     */
    suspend operator fun invoke() {
        FileTrees.deleteRecursively(staging, true)
    }
}
