package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

/** Reset one dimension. */
internal suspend fun resetDimension(vm: WorldsViewModel, dim: String): ActionResult = vm.reset(dim)
