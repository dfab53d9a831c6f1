package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/**
 * Persisted lite-mode state: whether it is [on], when it was switched on ([since]), the mod files
 * it disabled ([disabledMods]) and the `options.txt` values it changed ([options]), keyed by the
 * option key together with their previous values.
 */
@Serializable
data class LiteModeState(
    val on: Boolean = false,
    val since: Long = 0L,
    val disabledMods: List<String> = emptyList(),
    val options: Map<String, ChangedOption> = emptyMap(),
)
