/*
 * Serializable download entry; every field has a default, url an empty string and the rest null.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadInfo(
    val sha1: String? = null,
    val size: Long? = null,
    val url: String = "",
    val path: String? = null
)
