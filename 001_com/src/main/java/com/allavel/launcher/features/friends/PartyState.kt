/*
 * Serializable snapshot of the current party and pending invites; no party means null.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to these defaults: null party, empty invite list.
 */
@Serializable
data class PartyState(
    val party: Party? = null,
    val invites: List<PartyInvite> = emptyList(),
)
