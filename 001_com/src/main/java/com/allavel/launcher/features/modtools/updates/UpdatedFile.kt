/*
 * Holds one updated file's sha1, lockKey, title and version as a kotlinx-serializable value.
 */
package com.allavel.launcher.features.modtools.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdatedFile(
    val sha1: String,
    val lockKey: String,
    val title: String,
    val version: String,
)
