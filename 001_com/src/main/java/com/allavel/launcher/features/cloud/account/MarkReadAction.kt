/*
 * Binds one Notification to the view model, so each invoke marks that item read through markRead
 * and returns the ActionResult.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.api.Notification
import com.allavel.launcher.features.cloud.ui.ActionResult

internal class MarkReadAction(
    private val vm: AccountViewModel,
    private val item: Notification,
) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.markRead(item)
}
