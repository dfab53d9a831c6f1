package com.allavel.launcher.features.friends

/** A game with its optional instance, pack and address. */
data class GameTarget(
    val name: String,
    val game: FriendGame,
    val instance: String? = null,
    val pack: PresencePack? = null,
    val address: String? = null,
)
