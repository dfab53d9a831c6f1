/*
 * Routes every pending pre-launch check from the mod tools service into a PendingCheckCollector
 * bound to the shared window state.
 */
package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow

suspend fun watchPendingChecks(
    services: AppServices,
    policy: LaunchWindowPolicy,
    focusRequests: MutableSharedFlow<Unit>,
    visibleState: MutableState<Boolean>,
): Nothing = services.modTools.preLaunch.pending.collect(
    PendingCheckCollector(
        policy = policy,
        focusRequests = focusRequests,
        visibleState = visibleState,
    ),
)
