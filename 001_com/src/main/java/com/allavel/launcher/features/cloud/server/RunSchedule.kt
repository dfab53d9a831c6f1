/*
 * Triggers the given schedule through the view model and shows the returned result through the app
 * notifier.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Schedule
import com.allavel.launcher.features.cloud.ui.showResult

/** Déclenche une tâche et notifie le résultat. */
private suspend fun runSchedule(
    services: AppServices,
    model: SchedulesViewModel,
    schedule: Schedule,
) {
    // The result is shown only once run completes.
    services.notifier.showResult(model.run(schedule))
}
