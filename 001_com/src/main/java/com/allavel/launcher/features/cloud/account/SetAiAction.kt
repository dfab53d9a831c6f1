/*
 * Captures an enabled flag at construction; each invoke passes it to setAi and returns its
 * ActionResult.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class SetAiAction(
    private val vm: AccountViewModel,
    private val enabled: Boolean,
) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.setAi(enabled)
}
