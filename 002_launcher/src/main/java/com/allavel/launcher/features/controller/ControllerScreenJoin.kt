package com.allavel.launcher.features.controller

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.join.JoinTarget
import com.allavel.launcher.ui.shell.FeatureContext

/** Tries the best join for [target]; if that fails, stores [target] in [joinTarget]. */
private suspend fun joinAndUpdateTarget(
    module: ServersModule,
    context: FeatureContext,
    target: JoinTarget?,
    joinTarget: MutableState<JoinTarget?>,
) {
    // On success joinTarget keeps its old value; a null target is passed through and may be
    // stored.
    if (!module.join.joinBest(context.shell, target)) {
        joinTarget.value = target
    }
}
