package com.allavel.launcher.core

/** Mirrors the set of running game processes into a plain flag. */
class RunningGamesWatcher(private val services: AppServices) {
    suspend operator fun invoke() {
        // This collects until the running flow completes. An empty set sets the flag to false.
        services.launcher.running.collect {
            services.gamesRunning.value = it.isNotEmpty()
        }
    }
}
