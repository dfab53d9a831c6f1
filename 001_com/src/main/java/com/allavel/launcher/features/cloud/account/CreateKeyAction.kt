/*
 * Holds the arguments for createKey and forwards them unchanged on each invoke, returning its
 * ActionResult.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class CreateKeyAction(
    private val vm: AccountViewModel,
    private val name: String,
    private val scopes: List<String>,
    private val days: Int?,
) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.createKey(name, scopes, days)
}
