package com.allavel.launcher.features.sharedinstances

/**
 * The coordinator's only window onto the shared-instances stack, so the
 * coordinator can be developed and tested against a fake.
 */
interface LiveSyncPort {
    /** The link for [id], or null when it isn't a shared instance. */
    fun link(id: String): SharedLink?

    /** Status of the shared instance. */
    suspend fun check(id: String, force: Boolean): SharedStatus

    /** Bring the instance to [target]. */
    suspend fun syncTo(id: String, target: SharedVersion)

    /** The diff not yet published, or null when nothing is publishable. */
    suspend fun unpublished(id: String): SharedRules.Diff?

    /** Publish the instance as the pack's next version with [changelog]. */
    suspend fun publish(id: String, changelog: String)

    /** Snapshot before an apply so a failure can be rolled back. */
    suspend fun restorePoint(id: String, label: String): String

    suspend fun restore(id: String, pointId: String): Boolean

    /**
     * Mirrors the gameRunning input of LiveSyncRules.decide and autoPublishDue, which hold back
     * work while it is true; decide still lets BEFORE_LAUNCH through.
     */
    fun isRunning(id: String): Boolean
}
