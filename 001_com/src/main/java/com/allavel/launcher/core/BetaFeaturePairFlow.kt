/*
 * Each collection starts a fresh collection of the settings source and emits one pair per settings
 * value, first the friends-beta flag, then the sharing setting.
 */
package com.allavel.launcher.core

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Adapts the settings flow into the friends-beta enabled flag + the share-server-with-friends setting. */
class BetaFeaturePairFlow(private val source: Flow<LauncherSettings>) : Flow<Pair<Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) {
        // No deduplication: a settings change unrelated to these two values still emits an
        // identical pair.
        source.collect { settings ->
            collector.emit(
                settings.isEnabled(BetaFeature.FRIENDS) to settings.shareServerWithFriends,
            )
        }
    }
}
