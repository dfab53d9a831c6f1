package com.allavel.launcher.features.friends

import com.allavel.launcher.features.ingame.HostedWorld
import kotlinx.coroutines.flow.FlowCollector

internal class LeaderLaunchesAddressCollector(
        private val downstream: FlowCollector<Map<String, String>>) : FlowCollector<Map<String, HostedWorld>> {
    override suspend fun emit(value: Map<String, HostedWorld>) {
        // Keys are kept as they are, so an empty map emits an empty map.
        downstream.emit(value.mapValues { it.value.address })
    }
}
