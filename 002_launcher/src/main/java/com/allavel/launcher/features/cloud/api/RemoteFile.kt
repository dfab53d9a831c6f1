package com.allavel.launcher.features.cloud.api

/**
 * isArchive checks only the name, so a directory ending in .zip counts too.
 */
data class RemoteFile(
    val name: String,
    val isDirectory: Boolean,
    val isSymlink: Boolean,
    val size: Long,
    val modifiedAt: String?,
    val mime: String?,
) {
    /** True when the name ends with a known archive extension. */
    val isArchive: Boolean get() = RemotePaths.isArchive(name)
}
