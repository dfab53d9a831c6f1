package com.allavel.launcher.features.modsets

import kotlinx.serialization.Serializable

/** The `mod-sets.json` document: the saved mod sets and the name of the active one. */
@Serializable
data class ModSetsFile(
    val version: Int = 1,
    val sets: List<ModSet> = emptyList(),
    val active: String? = null,
) {
    /** Case-insensitive lookup by set name. */
    fun find(name: String): ModSet? = sets.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
