package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

import kotlinx.coroutines.flow.FlowCollector

/** Maps each settings value to whether the Friends beta feature is enabled. */
internal class FriendsEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<LauncherSettings> {
    override suspend fun emit(value: LauncherSettings) {
        // Emits once per settings value, even when the flag is unchanged; collectors needing only
        // changes must filter repeats themselves.
        downstream.emit(value.isEnabled(BetaFeature.FRIENDS))
    }
}
