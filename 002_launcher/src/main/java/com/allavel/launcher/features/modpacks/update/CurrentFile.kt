package com.allavel.launcher.features.modpacks.update

/**
 * A file as currently found in the installation.
 *
 * @property actualPath Path of the file.
 * @property sha1       SHA-1 of the file.
 * @property enabled    Whether the file is enabled.
 */
data class CurrentFile(
    val actualPath: String,
    val sha1: String,
    val enabled: Boolean,
)
