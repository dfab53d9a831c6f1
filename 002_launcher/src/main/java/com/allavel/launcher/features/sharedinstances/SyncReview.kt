package com.allavel.launcher.features.sharedinstances

/**
 * Everything the review/confirm step needs: the local changes against [target] (computed lazily)
 * and a plan builder for each sync mode.
 */
class SyncReview(
    /** Manifest version the review was computed against. */
    val syncedVersion: Int?,
    /** The manifest the diff/plan used as its synced base (null = never synced). */
    private val synced: SharedManifest?,
    /** The target manifest the plans overlay onto. */
    val target: SharedManifest,
    private val disk: List<SharedRules.DiskFile>,
) {
    /**
     * Computed once on first read and cached, so callers that only build plans never pay for the
     * diff.
     */
    val local: SharedRules.LocalChanges by lazy {
        SharedRules.localChanges(synced, disk, target)
    }

    /**
     * Not cached: every call rebuilds the plan.
     */
    fun plan(mode: SharedRules.SyncMode): SharedRules.SyncPlan =
        SharedRules.plan(synced, target, disk, mode)
}
