package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings
import kotlinx.coroutines.flow.FlowCollector

internal class PartiesEnabledFlowInvoke(private val downstream: FlowCollector<Boolean>,
    private val service: PartyService,) : FlowCollector<LauncherSettings> {
    override suspend fun emit(value: LauncherSettings) {
        // Reads the flag from the service, not from the emitted settings value.
        downstream.emit(service.on())
    }
}
