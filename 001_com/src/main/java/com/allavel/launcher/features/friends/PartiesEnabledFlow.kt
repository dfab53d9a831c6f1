package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits service.on() for every settings emission; the settings content itself is ignored.
 */
class PartiesEnabledFlow(
    private val source: Flow<LauncherSettings>,
    private val service: PartyService,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PartiesEnabledFlowInvoke(collector, service))
    }
}
