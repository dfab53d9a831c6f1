package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * A user-made group that a set of instances can be gathered into.
 */
@Serializable
data class InstanceFolder(
    val id: String,
    val name: String,
    /** `true` → the folder is shown collapsed. */
    val collapsed: Boolean = false,
)
