package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.World
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Make the given world the active one. */
internal suspend fun setWorldActive(vm: WorldsViewModel, world: World): ActionResult =
    vm.setActive(world)
