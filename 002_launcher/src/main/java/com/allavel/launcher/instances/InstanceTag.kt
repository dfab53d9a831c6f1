package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class InstanceTag(
    val id: String,
    val name: String,
    val color: TagColor,
)
