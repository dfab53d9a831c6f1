package com.allavel.launcher.features.modules

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ModuleWatcherCollector(private val hotReload: DevHotReload) : FlowCollector<Map<String, DevModule>> {

    override suspend fun emit(value: Map<String, DevModule>) {
        val modules = value
        // Stop watchers whose module is gone or now lives in another folder
        val removedIds = mutableListOf<String>()
        hotReload.watchers.forEach { (id, pair) ->
            if (modules[id]?.folder != pair.first) {
                removedIds.add(id)
            }
        }
        // Removal waits until the scan is done so that watchers isn't changed while it is being
        // iterated.
        removedIds.forEach { id ->
            hotReload.watchers.remove(id)?.second?.cancel()
        }
        // Modules whose folder changed were dropped above, so this also starts a new watcher for
        // them on IO.
        modules.forEach { (id, module) ->
            if (!hotReload.watchers.containsKey(id)) {
                val job = hotReload.scope.launch(Dispatchers.IO) {
                    hotReload.watchModule(id, module)
                }
                hotReload.watchers[id] = module.folder to job
            }
        }
    }
}
