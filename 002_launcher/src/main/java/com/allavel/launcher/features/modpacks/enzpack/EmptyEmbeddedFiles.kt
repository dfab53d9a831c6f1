package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.features.modpacks.install.EmbeddedFiles

import java.nio.file.Path

/**
 * Writes no files and reports none written.
 */
internal object EmptyEmbeddedFiles : EmbeddedFiles {
    /**
     * [gameDir] is never touched, and the empty list reports that nothing was written.
     */
    override suspend fun writeInto(gameDir: Path): List<String> = emptyList()
}
