package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Create a world named n (active when the active toggle is on). */
internal suspend fun createWorld(
    vm: WorldsViewModel,
    n: String,
    activeDelegate: MutableState<Boolean>,
): ActionResult = vm.create(n, activeDelegate.value)
