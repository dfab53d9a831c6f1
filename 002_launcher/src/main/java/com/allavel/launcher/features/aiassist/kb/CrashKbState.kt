package com.allavel.launcher.features.aiassist.kb

import kotlinx.serialization.Serializable

/** Contributions en attente + opt-in de partage. */
@Serializable
data class CrashKbState(
    /** Opt-in de partage, désactivé par défaut. */
    val share: Boolean = false,
    val pending: List<PendingReport> = emptyList(),
)
