package com.allavel.launcher.game.launch

import kotlinx.serialization.Serializable

/**
 * Format de persistance des préférences GPU : entrées créées, associées par clé.
 */
@Serializable
data class GpuPreferencesFile(
    val created: Map<String, String> = emptyMap(),
)
