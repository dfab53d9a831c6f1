package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Restores the selected point of [instance], then notifies with the instance name and the
 * point's formatted date.
 */
suspend fun restoreRestorePointAndNotify(
    points: RestorePoints,
    instance: Instance,
    point: RestorePoint,
    services: AppServices,
    formattedDate: String,
) {
    // Restore runs first; if it throws, no notice is sent, so the message only follows a completed
    // restore.
    points.restore(instance.id, point.id)
    services.notifier.info(UiText.of(RestorePointStrings.restored, instance.name, formattedDate))
}
