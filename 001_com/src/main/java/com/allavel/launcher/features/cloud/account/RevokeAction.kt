/*
 * Binds one ApiKey to the view model, so each invoke passes that key to revoke and returns the
 * ActionResult.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.api.ApiKey
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class RevokeAction(
    private val vm: AccountViewModel,
    private val key: ApiKey,
) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.revoke(key)
}
