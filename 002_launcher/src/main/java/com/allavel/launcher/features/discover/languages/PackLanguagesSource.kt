package com.allavel.launcher.features.discover.languages

/**
 * Source of per-pack language lists, fetched in one batch for all given project ids.
 */
interface PackLanguagesSource {
    /**
     * One call covers every id; results come back in items, keyed by pack id.
     */
    suspend fun fetch(projectIds: List<String>): PackLanguagesResponse?
}
