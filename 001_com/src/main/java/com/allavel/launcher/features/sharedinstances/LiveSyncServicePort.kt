package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Adapts the app's [LiveSyncService] (the shared-instance services) into the feature's narrow [LiveSyncPort].
 */
internal class LiveSyncServicePort(
    private val service: LiveSyncService,
) : LiveSyncPort {
    override fun link(id: String): SharedLink? = service.shared.link(id)

    override suspend fun check(
        id: String,
        force: Boolean,
    ): SharedStatus = service.shared.check(id, force)

    override suspend fun syncTo(
        id: String,
        target: SharedVersion,
    ) {
        // Sync to the target version while keeping the client's extra files.
        service.shared.sync(id, SharedRules.SyncMode.KEEP_EXTRAS, target)
    }

    override suspend fun unpublished(id: String): SharedRules.Diff? = service.shared.unpublished(id)

    override suspend fun publish(
        id: String,
        changelog: String,
    ) {
        service.shared.publish(id, changelog)
    }

    /**
     * Returns the new point's id; a null from create or a null id both end in the user-facing
     * failure.
     */
    override suspend fun restorePoint(
        id: String,
        label: String,
    ): String =
        // No restore point was created: fail with a user-facing message.
        service.services.restorePoints
            .create(id, label)
            ?.id
            ?: throw UserFacingException(UiText.of(LiveSyncStrings.noRestorePoint))

    /**
     * Reports only whether a restore happened: a null result from the restore points service
     * becomes false.
     */
    override suspend fun restore(
        id: String,
        pointId: String,
    ): Boolean = service.services.restorePoints.restore(id, pointId) != null

    /**
     * Reads the launcher's running set as it is at call time.
     */
    override fun isRunning(id: String): Boolean = id in service.services.launcher.running.value
}
