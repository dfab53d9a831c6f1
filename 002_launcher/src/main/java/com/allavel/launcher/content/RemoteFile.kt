/*
 * Describes one downloadable file by its name, size, optional URL and optional hashes.
 */
package com.allavel.launcher.content

/**
 * Only the URL and the two hashes may be null.
 */
data class RemoteFile(
    val url: String?,
    val fileName: String,
    val size: Long,
    val sha1: String?,
    val sha512: String?,
)
