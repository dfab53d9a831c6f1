/*
 * Serializable play-session data; only startsAt is renamed, to the starts_at key.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, fields defaulting to null may be absent; title, startsAt and invitees are
 * required.
 */
@Serializable
data class PlaySessionBody(
    val title: String,
    @SerialName("starts_at") val startsAt: String,
    val invitees: List<String>,
    val game: FriendGame? = null,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val server: String? = null,
)
