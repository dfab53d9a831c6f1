/*
 * Serializable record of a path and its sha1 string; project and title are optional and default to
 * null.
 */
package com.allavel.launcher.features.packauthor

import kotlinx.serialization.Serializable

@Serializable
data class PackEntry(
    val path: String,
    val sha1: String,
    val project: String? = null,
    val title: String? = null,
)
