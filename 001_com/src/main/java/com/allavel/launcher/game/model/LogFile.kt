/*
 * Serializable log file entry needing an id and url, with sha1 and size optional.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class LogFile(
    val id: String,
    val sha1: String? = null,
    val size: Long? = null,
    val url: String,
)
