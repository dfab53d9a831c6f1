package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * Reglages de securite (mode Streamer, filtre de liens, filtre vulgarite) et
 * de confidentialite (rapports de crash, identifiant d'appareil).
 */
@Serializable
data class SafetyState(
    val streamerMode: Boolean = false,
    val streamerAuto: Boolean = true,
    val streamer: StreamerOptions = StreamerOptions(),
    val filterLinks: Boolean = false,
    val filterProfanity: Boolean = false,
    val crashReports: Boolean = false,
    /** Identifiant d'appareil, `null` tant qu'il n'est pas defini. */
    val deviceId: String? = null,
)
