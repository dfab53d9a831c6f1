/*
 * Describes one server world folder by its size, modification time and active flag.
 */
package com.allavel.launcher.features.hosting.local

data class ServerWorld(
    val folder: String,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val active: Boolean,
)
