package com.allavel.launcher.features.modpacks.enzpack

import java.io.InputStream

/** Opens a fresh stream over a blob's bytes. */
fun interface BlobSource {
    /**
     * Each call gives a separate stream, so the same blob can be read more than once.
     */
    fun open(): InputStream
}
