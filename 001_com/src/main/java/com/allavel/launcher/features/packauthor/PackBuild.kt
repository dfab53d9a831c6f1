package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

/**
 * A build of a pack: its version, the [at] value, the targeted Minecraft
 * version and loader, and the files it contains.
 */
@Serializable
data class PackBuild(
    val version: String,
    val at: Long,
    val minecraft: String,
    val loader: String,
    val loaderVersion: String? = null,
    val files: List<com.allavel.launcher.features.packauthor.PackEntry> = emptyList(),
) {
    /**
     * Builds the [PackVersionFiles] view of this build; every field except [at] is carried over,
     * so that value is dropped.
     */
    fun toFiles(): PackVersionFiles =
        PackVersionFiles(
            label = version,
            minecraft = minecraft,
            loader = loader,
            loaderVersion = loaderVersion,
            files = files,
        )
}
