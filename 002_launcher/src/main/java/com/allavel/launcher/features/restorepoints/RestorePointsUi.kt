package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/**
 * Creates a rollback point for [instance], then notifies whether a new point was made
 * (compared with the newest point before the call).
 */
suspend fun createRestorePointAndNotify(points: RestorePoints, instance: Instance, services: AppServices) {
    // Read before creating so a create that returns the existing newest point, or null, reports
    // unchanged; with no points yet, baseline is null.
    val baseline = points.list(instance.id).firstOrNull()?.id
    val created = points.create(instance.id)
    services.notifier.info(
        UiText.of(
            if (created != null && created.id != baseline) RestorePointStrings.created else RestorePointStrings.unchanged,
        ),
    )
}
