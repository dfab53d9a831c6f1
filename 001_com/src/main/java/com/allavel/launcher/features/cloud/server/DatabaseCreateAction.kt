/*
 * Invoking this object creates a database named n through the view model and passes the returned
 * result to showResult along with the app notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.ui.showResult

internal class DatabaseCreateAction(private val services: AppServices, private val vm: DatabasesViewModel, private val n: String) {
    suspend operator fun invoke() = showResult(services.notifier, vm.create(n))
}
