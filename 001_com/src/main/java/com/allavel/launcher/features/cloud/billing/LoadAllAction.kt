/*
 * Suspends until the view model's loadAll call returns.
 */
package com.allavel.launcher.features.cloud.billing

internal suspend fun loadAllAction(vm: BillingViewModel) {
    vm.loadAll()
}
