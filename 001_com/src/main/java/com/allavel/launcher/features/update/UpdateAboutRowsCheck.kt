package com.allavel.launcher.features.update

import com.allavel.launcher.core.AppServices

/** Runs an update check through the app's updater. */
class UpdateAboutRowsCheck(private val services: AppServices) {
    /**
     * Suspends until the updater's check returns, so call it from a coroutine.
     */
    suspend operator fun invoke() {
        services.updates.check(true)
    }
}
