package com.allavel.launcher.core

/** Reports a session start to the update-health tracker. */
class SessionStartReporter(private val services: AppServices) {
    suspend operator fun invoke() {
        // Each invocation reports again, and nothing here prevents duplicate reports.
        services.updateHealth.sessionStarted()
    }
}
