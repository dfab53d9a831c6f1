/*
 * Applies the given image string through the view model and returns its result unchanged.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.ui.ActionResult

internal class StartupUseImageAction(private val vm: StartupViewModel, private val image: String) {
    suspend operator fun invoke(): ActionResult = vm.useImage(image)
}
