package com.allavel.launcher.features.hosting

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a stored file missing any key still decodes into these values.
 */
@Serializable
data class HostingSettings(
    // URL du relais public. Vide par défaut.
    val relay: String = "",
    // Tunnel en TLS ou non (défaut : true).
    val relayTls: Boolean = true,
    // Arrête les serveurs en cours quand l'utilisateur quitte (défaut : true).
    val stopServersOnQuit: Boolean = true,
    // URL dédiée de l'API stats relais, surcharge optionnelle. Null par défaut.
    val relayApi: String? = null,
    // Envoi du pays détecté dans les statistiques (défaut : désactivé).
    val insightsCountries: Boolean = false,
)
