package com.allavel.launcher.features.modpacks.enzpack

import java.nio.file.Files
import java.nio.file.Path

/** Decompresses every stored blob once and fans it out to all its targets. */
internal class StoredFilesWriter(
    private val pack: EnzpackFile,
    private val byBlob: Map<Int, List<EnzEmbedded>>,
    private val gameDir: Path,
    private val written: MutableList<String>,
) {
    /**
     * Order matters: the copy loop below reads each blob's first target back from disk, so every
     * blob must be written first.
     */
    suspend fun write() {
        Enzpack.readBlobs(pack, StoredBlobWriter(byBlob, gameDir, written))

        // Each blob was written to its first target; the remaining targets are copied from it.
        for ((_, targets) in byBlob) {
            val source = Enzpack.target(gameDir, targets[0].path)
            for (extra in targets.drop(1)) {
                val dest = Enzpack.target(gameDir, extra.path)
                // Files.copy is called without REPLACE_EXISTING, so it fails if the destination
                // already exists.
                Files.createDirectories(dest.parent)
                Files.copy(source, dest) // a local copy, not a download
                written += extra.path
            }
        }
    }
}
