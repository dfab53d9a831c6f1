package com.allavel.launcher.features.perf

import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.coroutines.flow.FlowCollector

/** Bumps [InstanceHealthMonitor.changed] on every instances emission. */
private class ChangeCounter(private val monitor: InstanceHealthMonitor) :
    FlowCollector<List<Triple<String, LoaderType, String>>> {
    override suspend fun emit(value: List<Triple<String, LoaderType, String>>) {
        // The list is ignored; only the number of emissions matters.
        monitor.changed.value = monitor.changed.value + 1
    }
}
