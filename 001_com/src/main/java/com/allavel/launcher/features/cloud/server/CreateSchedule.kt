/*
 * Creates a scheduled task through the view model from the current schedule-field states and shows
 * its result through the app notifier.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.ui.showResult

/** Crée une tâche et notifie le résultat. */
private suspend fun createSchedule(
    services: AppServices,
    model: SchedulesViewModel,
    name: String,
    command: String,
    frequency: MutableState<String>,
    minute: MutableState<Int>,
    hour: MutableState<Int>,
    weekday: MutableState<Int>,
) {
    // Each state is read once at call time, so later edits to the fields don't change this
    // request.
    services.notifier.showResult(
        model.create(
            name, command,
            frequency.value, minute.value,
            hour.value, weekday.value,
        ),
    )
}
