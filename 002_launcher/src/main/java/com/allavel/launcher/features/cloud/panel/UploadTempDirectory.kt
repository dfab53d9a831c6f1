package com.allavel.launcher.features.cloud.panel

import java.nio.file.Files
import java.nio.file.Path

// Directorio temporal para la subida.
private class UploadTempDirectory {
    /**
     * Each call creates a new directory under the default temp location.
     */
    fun create(): Path = Files.createTempDirectory("enz-upload")
}
