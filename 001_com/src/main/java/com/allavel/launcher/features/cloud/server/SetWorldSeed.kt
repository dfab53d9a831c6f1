package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Set the world seed from the current seed state. */
internal suspend fun setWorldSeed(vm: WorldsViewModel, seedDelegate: MutableState<String>): ActionResult =
    vm.setSeed(seedDelegate.value)
