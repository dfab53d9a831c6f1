package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** True when the Friends beta feature is enabled in the settings. */
internal class FriendsEnabledFlow(
    private val flow: Flow<LauncherSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call collects the settings flow again; nothing here is shared or cached between
        // collectors.
        flow.collect(FriendsEnabledCollector(collector))
    }
}
