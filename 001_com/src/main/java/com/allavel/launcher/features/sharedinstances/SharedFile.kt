package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.Serializable

/**
 * One file of a shared instance. Whether it is a blob is decided by
 * the absence of [url].
 */
@Serializable
data class SharedFile(
    /** Relative path of the file. */
    val path: String,
    val size: Long,
    /** SHA-1 of the file. Always present. */
    val sha1: String,
    /** SHA-512 of the file. Always present. */
    val sha512: String,
    /** SHA-256 of the file, optional. */
    val sha256: String? = null,
    /** Download URL, optional. */
    val url: String? = null,
    /** Project identifier, optional. */
    val project: String? = null,
    /** Display title, optional. */
    val title: String? = null,
) {
    /** True when the file carries no [url]. */
    val isBlob: Boolean get() = url == null
}
