package com.allavel.launcher.features.friends

import com.allavel.launcher.features.ingame.HostedWorld
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flux transformé : chaque instance hébergée ([HostedWorld]) est remplacée par son adresse.
 */
internal class LeaderLaunchesAddressFlow(
        private val source: Flow<Map<String, HostedWorld>>) : Flow<Map<String, String>> {
    /**
     * Each collection starts a new collection of the source; nothing is shared or cached between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        source.collect(LeaderLaunchesAddressCollector(collector))
    }
}
