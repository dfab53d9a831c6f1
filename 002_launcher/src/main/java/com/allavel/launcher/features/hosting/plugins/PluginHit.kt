package com.allavel.launcher.features.hosting.plugins

/** Normalizowany wynik wyszukiwania pluginu w dowolnym źródle. */
data class PluginHit(
    val source: PluginSource,
    val projectId: String,
    val title: String,
    val description: String,
    val author: String?,
    val downloads: Long,
    val iconUrl: String?,
)
