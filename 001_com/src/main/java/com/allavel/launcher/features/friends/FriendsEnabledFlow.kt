package com.allavel.launcher.features.friends

import com.allavel.launcher.core.settings.LauncherSettings

import kotlinx.coroutines.flow.Flow

/** Derive “is the FRIENDS beta toggle on?” from the launcher settings. */
internal class FriendsEnabledFlow(
    private val source: Flow<LauncherSettings>,
) : Flow<Boolean> {
    /**
     * Each collect starts its own collection of source; nothing is shared between collectors.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) = source.collect(
        FriendsEnabledCollector(
            collector,
        ),
    )
}
