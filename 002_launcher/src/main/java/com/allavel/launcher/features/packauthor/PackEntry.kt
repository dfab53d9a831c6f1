package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

/**
 * project and title default to null, so entries decode without them.
 */
@Serializable
data class PackEntry(
    val path: String,
    val sha1: String,
    val project: String? = null,
    val title: String? = null,
)
