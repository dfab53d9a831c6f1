/*
 * Serializable value holding a tag's id, name and TagColor.
 */
package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * Data class equality compares all three fields, not only id.
 */
@Serializable
data class InstanceTag(
    val id: String,
    val name: String,
    val color: TagColor,
)
