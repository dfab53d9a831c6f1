/*
 * Serializable pairing of a friend with an RSVP string, which defaults to "pending".
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class PlaySessionInvitee(
    val user: FriendUser,
    val rsvp: String = "pending",
)
