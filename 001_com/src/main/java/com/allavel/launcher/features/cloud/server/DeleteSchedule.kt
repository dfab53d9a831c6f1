package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Schedule
import com.allavel.launcher.features.cloud.ui.showResult

/** Delete a schedule; the result is shown through the app notifier. */
internal suspend fun deleteSchedule(services: AppServices, vm: SchedulesViewModel, s: Schedule) {
    // Returns Unit, so callers cannot react to the outcome beyond the notification.
    services.notifier.showResult(vm.delete(s))
}
