package com.allavel.launcher.core

import com.allavel.launcher.features.ingame.HostedWorld
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each collected `Map<String, HostedWorld>` to [downstream] as a `Map<String, String>`
 * holding each world's address under the same key.
 */
internal class AddressMapCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Only the cast to Map is checked; a non-world value fails when its address is read.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as Map<String, HostedWorld>).mapValues { it.value.address })
    }
}
