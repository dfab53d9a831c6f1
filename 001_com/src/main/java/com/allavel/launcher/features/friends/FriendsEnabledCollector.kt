/*
 * Turns each incoming launcher settings value into its FRIENDS beta-feature flag and forwards that
 * flag to the wrapped downstream collector.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

import kotlinx.coroutines.flow.FlowCollector

internal class FriendsEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LauncherSettings> {
    /**
     * Emits one flag per settings value without deduplication, so repeated equal flags still reach
     * downstream.
     */
    override suspend fun emit(value: LauncherSettings) = downstream.emit(value.isEnabled(BetaFeature.FRIENDS))
}
