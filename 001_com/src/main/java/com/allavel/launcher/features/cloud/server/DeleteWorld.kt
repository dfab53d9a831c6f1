package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.World
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Delete a world. */
internal suspend fun deleteWorld(vm: WorldsViewModel, w: World): ActionResult = vm.delete(w)
