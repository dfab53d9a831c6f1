/*
 * Boolean view of a settings flow: each collect runs the source anew through an EnabledCollector
 * wrapping the caller's collector.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnabledFlow(private val source: Flow<LauncherSettings>) : Flow<Boolean> {
    /**
     * Returns only when the source completes, and errors from the source reach the caller.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(EnabledCollector(collector))
}
