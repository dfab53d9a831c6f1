package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Restores the instance to its state when [point] was taken and confirms
 * with a notice naming the instance and the point's date.
 */
internal suspend fun restorePointRestore(
    points: RestorePoints,
    instance: Instance,
    point: RestorePoint,
    services: AppServices,
    date: String,
) {
    // If restore throws, the notice below is never shown.
    points.restore(instance.id, point.id)
    // The date is shown exactly as the caller formatted it.
    services.notifier.info(UiText.of(RestorePointStrings.restored, instance.name, date))
}
