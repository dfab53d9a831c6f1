package com.allavel.launcher.features.cloud.panel

import java.nio.file.Files
import java.nio.file.Path

// Copia el fichero local a la ruta con el nombre remoto.
private class UploadCopy(
    private val local: Path,
    private val renamed: Path,
) {
    /**
     * Throws if renamed already exists, since no REPLACE_EXISTING option is passed.
     */
    fun copy(): Path = Files.copy(local, renamed)
}
