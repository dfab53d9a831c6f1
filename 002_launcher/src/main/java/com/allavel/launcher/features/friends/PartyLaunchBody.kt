package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * Body du départ de jeu d'une party. `instance`, `pack`, `address` et `world`
 * viennent du même calcul que le presence (`PresenceGame`).
 */
@Serializable
data class PartyLaunchBody(
    val game: FriendGame,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val address: String? = null,
    val world: String? = null,
)
