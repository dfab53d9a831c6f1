package com.allavel.launcher.features.discover

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.discover.modrinth.SearchQuery

/**
 * Discover's services shared across screens: a cache of [SearchModel]s keyed by a per-tab string
 * (typically the calling feature's id), so each tab keeps its own model.
 * Reachable via `getDiscover(context.services)`.
 */
class DiscoverServices(private val services: AppServices) {
    /**
     * This is a plain HashMap, so every access goes through synchronized(searchModels).
     */
    private val searchModels = HashMap<String, SearchModel>()

    /**
     * Per-tab search model. [initial] is consulted only on first creation — the cache is keyed
     * by [key] alone. Entries are kept in memory for the life of this object.
     */
    fun searchModel(key: String, initial: () -> SearchQuery): SearchModel = synchronized(searchModels) {
        // The factory runs under the lock, so concurrent first calls for one key create a single
        // model.
        searchModels.getOrPut(key) { SearchModel(services.modrinth, services.scope, initial()) }
    }
}

/** Discover's shared services, built on first use. */
val AppServices.discover: DiscoverServices
    get() = feature(DiscoverServices::class) { DiscoverServices(this) }
