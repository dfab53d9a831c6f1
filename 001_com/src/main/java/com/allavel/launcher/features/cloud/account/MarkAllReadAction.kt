/*
 * A no-argument suspend action whose invoke calls markAllRead on the view model and returns its
 * result.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class MarkAllReadAction(private val vm: AccountViewModel) : suspend () -> ActionResult {
    override suspend operator fun invoke(): ActionResult = vm.markAllRead()
}
