package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Takes a snapshot now, or says it was already up to date when nothing had changed. */
internal suspend fun restorePointCreate(points: RestorePoints, instance: Instance, services: AppServices) {
    // Read before create: a null result or the same newest id means no new point was taken, so the
    // notice says unchanged.
    val newest = points.list(instance.id).firstOrNull()?.id
    services.notifier.info(
        UiText.of(run { val created = points.create(instance.id); if (created != null && created.id != newest) RestorePointStrings.created else RestorePointStrings.unchanged }),
    )
}
