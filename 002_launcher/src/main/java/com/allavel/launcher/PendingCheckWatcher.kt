package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow

internal class PendingCheckWatcher(
    private val services: AppServices,
    private val policy: LaunchWindowPolicy,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val visibleDelegate: MutableState<Boolean>,
) {
    /**
     * Returns only when the collection ends or when the calling coroutine is cancelled.
     */
    suspend fun watch() {
        services.modTools.preLaunch.pending.collect(
            PendingCheckCollector(policy, focusRequests, visibleDelegate),
        )
    }
}
