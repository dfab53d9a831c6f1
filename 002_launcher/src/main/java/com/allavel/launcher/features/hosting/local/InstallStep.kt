package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.net.Checksum

/**
 * Each variant is one install action. Unsupported keeps the unknown type name so a step can be
 * reported rather than dropped.
 */
sealed interface InstallStep {
    /**
     * Download [url] to [file]. [checksums] default to empty when no
     * digest is known.
     */
    data class Download(
        val url: String,
        val file: String,
        val size: Long?,
        val checksums: List<com.allavel.launcher.core.net.Checksum> = emptyList(),
    ) : InstallStep

    data class Unzip(val file: String, val location: String) : InstallStep
    data class Remove(val location: String) : InstallStep
    /** A step type that can't be translated. */
    data class Unsupported(val type: String) : InstallStep
}
