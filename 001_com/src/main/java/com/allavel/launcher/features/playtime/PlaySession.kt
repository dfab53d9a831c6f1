package com.allavel.launcher.features.playtime

import kotlinx.serialization.Serializable

/** One recorded gaming session, optionally tied to a [server]. */
@Serializable
data class PlaySession(
    val instanceId: String,
    val start: Long,
    val end: Long,
    val server: String? = null,
    val open: Boolean = false,
)
