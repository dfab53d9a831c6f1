package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Body of a party launch request. Only [game] is required; the other fields default to null.
 */
@Serializable
internal data class PartyLaunchBody(
    val game: FriendGame,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val address: String? = null,
    val world: String? = null,
)
