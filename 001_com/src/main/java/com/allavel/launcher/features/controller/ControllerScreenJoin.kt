package com.allavel.launcher.features.controller

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.ui.shell.FeatureContext

suspend fun controllerScreenJoin(
    module: ServersModule,
    context: FeatureContext,
    target: JoinTarget,
    joinTarget: MutableState<JoinTarget?>,
) {
    // Keep the target around when the join did not go through.
    if (!module.join.joinBest(context.shell, target)) {
        // On success joinTarget is not written, so any earlier value stays.
        joinTarget.value = target
    }
}
