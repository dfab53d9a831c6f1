/*
 * Switches to a fixed egg, passing the wipe flag's value at the moment of invocation, and returns
 * the view model's result.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class StartupSwitchEggAction(
    private val vm: StartupViewModel,
    private val egg: Egg,
    private val wipe: MutableState<Boolean>,
) {
    suspend operator fun invoke(): ActionResult = vm.switchEgg(egg, wipe.value)
}
