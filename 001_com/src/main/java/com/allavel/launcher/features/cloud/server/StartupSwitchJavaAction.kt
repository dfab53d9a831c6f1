/*
 * Switches to Java version v, always passing true as the second argument.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class StartupSwitchJavaAction(private val vm: StartupViewModel, private val v: Int) {
    suspend operator fun invoke(): ActionResult = vm.switchJava(v, true)
}
