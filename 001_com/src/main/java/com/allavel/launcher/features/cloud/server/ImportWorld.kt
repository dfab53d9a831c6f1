package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Import a world from u under name n (active when the toggle is on). */
internal suspend fun importWorld(
    vm: WorldsViewModel,
    u: String,
    n: String,
    activeDelegate: MutableState<Boolean>,
): ActionResult = vm.import(u, n, activeDelegate.value)
