package com.allavel.launcher.features.cloud.panel

import java.nio.file.Files
import java.nio.file.Path

// Borra el fichero renombrado y el temporal; los errores se recogen en el
// Result en lugar de propagarse.
private class UploadCleanup(
    private val renamed: Path,
    private val tmp: Path,
) {
    fun cleanup(): Result<Boolean> = runCatching {
        // If this throws, tmp is not deleted.
        Files.deleteIfExists(renamed)
        // The Boolean reflects only this last deletion.
        Files.deleteIfExists(tmp)
    }
}
