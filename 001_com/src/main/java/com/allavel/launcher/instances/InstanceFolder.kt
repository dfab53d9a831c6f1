package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * A user-created group of instances.
 */
@Serializable
data class InstanceFolder(
    val id: String,
    val name: String,
    /** Whether the folder is collapsed. */
    val collapsed: Boolean = false,
)
