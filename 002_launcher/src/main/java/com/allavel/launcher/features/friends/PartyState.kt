package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON missing either field decode as no party and no invites.
 */
@Serializable
data class PartyState(
    val party: Party? = null,
    val invites: List<PartyInvite> = emptyList(),
)
