/*
 * Invoking this object deletes the bound database through the view model and passes the result of
 * that call to showResult along with the app notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Database
import com.allavel.launcher.features.cloud.ui.showResult

internal class DatabaseDeleteAction(private val services: AppServices, private val vm: DatabasesViewModel, private val db: Database) {
    suspend operator fun invoke() = showResult(services.notifier, vm.delete(db))
}
