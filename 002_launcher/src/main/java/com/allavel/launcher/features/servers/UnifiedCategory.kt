package com.allavel.launcher.features.servers

/**
 * A cross-source category: one label with its native slug per source.
 */
data class UnifiedCategory(val label: String, val modrinth: String?, val anyServer: String?)
