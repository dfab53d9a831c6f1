/*
 * Asks vm to hibernate and passes the returned result to services.notifier through showResult.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.ui.showResult

suspend fun showHibernateResult(services: AppServices, vm: ServerViewModel) {
    showResult(services.notifier, vm.hibernate())
}
