/*
 * Turns each incoming settings value into the flag for the friends beta feature and hands that
 * flag to the wrapped collector.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

import kotlinx.coroutines.flow.FlowCollector

class EnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<LauncherSettings> {
    /**
     * Suspends until the downstream collector accepts the flag. Repeated identical flags are
     * forwarded as they come, not deduplicated.
     */
    override suspend fun emit(value: LauncherSettings) =
        downstream.emit(value.isEnabled(BetaFeature.FRIENDS))
}
