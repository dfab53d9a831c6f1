package com.allavel.launcher.core.net

import java.nio.file.Path

/**
 * Describes a single file download together with what is needed to verify it.
 */
data class DownloadRequest(
    val url: String,
    /** Final on-disk path. */
    val target: Path,
    /** All hashes that must match. */
    val checksums: List<Checksum> = emptyList(),
    /** Expected size in bytes, if known. */
    val size: Long? = null,
    /** Extra request headers. */
    val headers: Map<String, String> = emptyMap(),
) {
    /** Convenience for the single-checksum case. */
    constructor(url: String, target: Path, checksum: Checksum?, size: Long? = null) :
        this(url, target, listOfNotNull(checksum), size)

    /** Only header names are included, never header values. */
    override fun toString(): String = "DownloadRequest(url=$url, target=$target, checksums=$checksums, size=$size, headers=${headers.keys})"
}
