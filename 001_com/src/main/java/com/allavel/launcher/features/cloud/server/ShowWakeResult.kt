/*
 * Asks vm to wake and passes its result to showResult with services.notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.ui.showResult

suspend fun showWakeResult(services: AppServices, vm: ServerViewModel) {
    showResult(services.notifier, vm.wake())
}
