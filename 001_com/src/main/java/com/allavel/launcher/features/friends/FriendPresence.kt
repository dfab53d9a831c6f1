package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Presence d'un ami renvoyée par le serveur.
 * `status` vaut "offline" par défaut.
 */
@Serializable
data class FriendPresence(
    val status: String = "offline",
    @SerialName("in_launcher") val inLauncher: Boolean = false,
    @SerialName("last_seen") val lastSeen: String? = null,
    val game: FriendGame? = null,
    val server: String? = null,
    val instance: String? = null,
    val hosting: Boolean = false,
    @SerialName("online_since") val onlineSince: String? = null,
    /** Pack en cours d'utilisation. */
    val pack: PresencePack? = null,
    /** Pings vers les relais, par relais. */
    @SerialName("relay_pings") val relayPings: Map<String, Long> = emptyMap(),
)
