/*
 * Bundles the mod-tool services built from one AppServices: a settings store in mod-tools.json
 * under the app root, given to the pre-launch check and the update watcher, a performance boost
 * built on the pre-launch check, and cached unified search models. Property initializers run in
 * declaration order, so state must come before preLaunch and updates, and preLaunch must come
 * before boost.
 */
package com.allavel.launcher.features.modtools

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modtools.boost.PerformanceBoost
import com.allavel.launcher.features.modtools.check.PreLaunchService
import com.allavel.launcher.features.modtools.search.UnifiedQuery
import com.allavel.launcher.features.modtools.search.UnifiedSearchModel
import com.allavel.launcher.features.modtools.updates.UpdateWatcher
import java.util.HashMap

class ModToolsServices(private val services: AppServices) {
    val state: JsonFileStore<ModToolsState> = JsonFileStore(services.paths.root.resolve("mod-tools.json"), ModToolsState.serializer(), default = { ModToolsState() })
    val preLaunch: PreLaunchService = PreLaunchService(services, state)
    val boost: PerformanceBoost = PerformanceBoost(services, preLaunch)
    val updates: UpdateWatcher = UpdateWatcher(services, state)
    /**
     * unifiedModel guards this map by synchronizing on the map itself, and calls initial() only
     * the first time a key is seen.
     */
    private val unifiedModels = HashMap<String, UnifiedSearchModel>()

    /** Per-key unified search model, created once and then reused. */
    fun unifiedModel(key: String, initial: () -> UnifiedQuery): UnifiedSearchModel = synchronized(unifiedModels) { unifiedModels.getOrPut(key) { UnifiedSearchModel(services.modrinth, services.curseforgeApi, services.scope, initial()) } }

    /** Source membership for unified toggles. */
    val allSources: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
}

/** The mod tools of these services, built on first use. */
val AppServices.modTools: ModToolsServices
    get() = feature(ModToolsServices::class) { ModToolsServices(this) }
