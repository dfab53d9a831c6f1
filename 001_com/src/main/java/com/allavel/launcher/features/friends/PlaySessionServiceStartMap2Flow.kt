package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings

import kotlinx.coroutines.flow.Flow

/*
 * On every settings change, emits the service's current [PlaySessionService.on] state.
 */
class PlaySessionServiceStartMap2Flow(private val flow: Flow<LauncherSettings>, private val service: PlaySessionService) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect {
            // The emitted settings value is ignored; on() is re-read per change, so identical
            // results can repeat.
            collector.emit(service.on())
        }
    }
}
