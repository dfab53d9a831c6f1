package com.allavel.launcher.features.hosting.plugins

/**
 * Une source de plugins (Modrinth, Hangar) : recherche + plus récente version.
 */
interface PluginStore {
    val source: PluginSource

    /**
     * Hits are for the given platform and game version; offset, zero by default, pages further
     * into results.
     */
    suspend fun search(
        query: String,
        platform: PluginPlatform,
        minecraftVersion: String,
        offset: Int = 0,
    ): List<PluginHit>

    /** La plus récente release compatible avec la plateforme/version, ou null. */
    suspend fun latest(
        projectId: String,
        platform: PluginPlatform,
        minecraftVersion: String,
    ): PluginRelease?
}
