package com.allavel.launcher.features.hosting.relay

import kotlinx.serialization.Serializable

/**
 * Évènement de connexion du relay : une peer a ouvert (open = true) ou fermé
 * (open = false, avec la durée et les octets échangés). blocked = true si le
 * relay l'a refusée. millis, bytesIn et bytesOut sont optionnels : défauts à
 * zéro.
 */
@Serializable
data class ConnectionEvent(
    val at: Long,
    val ip: String,
    val country: String? = null,
    val blocked: Boolean = false,
    val millis: Long = 0,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val open: Boolean = false,
) {
    /**
     * Vrai pour une fermeture non bloquée, de moins de 5 s et avec moins de
     * 8 Kio échangés : un simple ping de liste de serveurs plutôt qu'une
     * session réelle.
     */
    val isPing: Boolean
        get() = !open && !blocked && millis < 5_000 && bytesIn + bytesOut < 8 * 1024
}
