/*
 * Deletes the server by name through the view model and shows the outcome through the notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.ui.shell.FeatureContext

internal class SettingsDeleteAction(
    private val vm: SettingsViewModel,
    private val server: ServerSummary,
    private val services: AppServices,
    private val context: FeatureContext,
) {
    suspend operator fun invoke() {
        val r = vm.delete(server.name)
        services.notifier.showResult(r)
        // Only a Done result pops the screen; other results are still shown, but the user stays
        // here.
        if (r is ActionResult.Done) context.navigator.pop()
    }
}
