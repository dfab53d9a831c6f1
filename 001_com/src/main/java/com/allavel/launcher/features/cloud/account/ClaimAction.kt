/*
 * Binds a code to the view model, so each invoke calls claim(code) and returns its ActionResult.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class ClaimAction(
    private val vm: AccountViewModel,
    private val code: String,
) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.claim(code)
}
