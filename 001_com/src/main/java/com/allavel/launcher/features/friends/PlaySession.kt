/*
 * Holds a serializable play session record that maps snake_case JSON keys and gives defaults to
 * optional fields, so payloads that omit those keys still decode.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, host, title and startsAt have no default; myRsvp falls back to pending and invitees to
 * an empty list.
 */
@Serializable
data class PlaySession(
    val id: String,
    val host: FriendUser,
    val title: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("created_at") val createdAt: String = "",
    val game: FriendGame? = null,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val server: String? = null,
    @SerialName("my_rsvp") val myRsvp: String = "pending",
    val counts: PlaySessionCounts = PlaySessionCounts(),
    val invitees: List<PlaySessionInvitee> = emptyList(),
) {
    /**
     * Host status comes only from the RSVP string, so the default pending yields false.
     */
    val isHost: Boolean get() = myRsvp == "host"
}
