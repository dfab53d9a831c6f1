package com.allavel.launcher.features.modpacks.enzpack

import java.nio.file.Path

/**
 * A packed `.enzpack` reopened for reading.
 */
data class EnzpackFile(
    val path: Path,
    val header: EnzpackHeader,
    val manifest: EnzpackManifest,
    val fileSize: Long,
    /** Icon bytes, or `null`. */
    val icon: ByteArray? = null,
)
