package com.allavel.launcher.features.modpacks.enzpack

import java.io.InputStream
import java.nio.file.Path

/**
 * Callback for [Enzpack.readBlobs]: writes each blob to the first of its targets;
 * blobs with no targets are skipped.
 */
internal class StoredBlobWriter(
    private val byBlob: Map<Int, List<EnzEmbedded>>,
    private val gameDir: Path,
    private val written: MutableList<String>,
) : suspend (Int, EnzBlob, InputStream) -> Unit {

    override suspend fun invoke(index: Int, blob: EnzBlob, data: InputStream) {
        // A blob index with no entry in [byBlob] is skipped, and its data stream is left unread.
        val targets = byBlob[index] ?: return
        val first = Enzpack.target(gameDir, targets[0].path)
        // Only the first target is written from the stream; the others are copied from it
        // afterwards.
        Enzpack.writeNew(first, data)
        written += targets[0].path
    }
}
