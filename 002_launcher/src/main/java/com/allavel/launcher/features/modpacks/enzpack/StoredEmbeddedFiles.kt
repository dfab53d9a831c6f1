package com.allavel.launcher.features.modpacks.enzpack

import com.allavel.launcher.features.modpacks.install.EmbeddedFiles

import java.nio.file.Path

/**
 * Writes the [stored] files out of the `.enzpack` itself.
 */
internal class StoredEmbeddedFiles(
    private val pack: EnzpackFile,
    private val stored: List<EnzEmbedded>,
) : EmbeddedFiles {
    /**
     * The returned paths are whatever EnzpackPlanner.writeStored reports as written into
     * [gameDir].
     */
    override suspend fun writeInto(gameDir: Path): List<String> =
        EnzpackPlanner.writeStored(pack, stored, gameDir)
}
