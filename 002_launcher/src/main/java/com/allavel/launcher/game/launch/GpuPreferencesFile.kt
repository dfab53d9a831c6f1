package com.allavel.launcher.game.launch

import kotlinx.serialization.Serializable

/**
 * The GPU-preference file the launcher manages: the entries it created, keyed by name. A missing
 * `created` member reads as empty.
 */
@Serializable
internal data class GpuPreferencesFile(
    val created: Map<String, String> = emptyMap(),
)
