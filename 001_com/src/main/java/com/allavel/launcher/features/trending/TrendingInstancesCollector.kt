/*
 * Calls trending.onInstances() for each emitted InstancesFile; the emitted value itself is not
 * passed on.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.instances.InstancesFile

import kotlinx.coroutines.flow.FlowCollector

internal class TrendingInstancesCollector(private val trending: Trending) : FlowCollector<InstancesFile> {
    override suspend fun emit(instances: InstancesFile) {
        trending.onInstances()
    }
}
