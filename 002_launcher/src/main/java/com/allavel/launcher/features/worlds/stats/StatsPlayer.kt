package com.allavel.launcher.features.worlds.stats

/** One player a stats report can be shown for. */
data class StatsPlayer(
    val uuid: String,
    /** Display name, null when unknown. */
    val name: String?,
) {
    /** The name, or the first 8 characters of the UUID when there is none. */
    val label: String get() = name ?: uuid.take(8)
}
