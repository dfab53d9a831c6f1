/*
 * Decides whether this install gets a staged rollout update instead of the stable one. The install
 * is placed in a bucket by hashing its id with the rollout version. Selection then checks
 * inclusion, picks from the rollout's files and applies the version and health checks.
 */
package com.allavel.launcher.core.update

import com.allavel.launcher.core.settings.RemoteFlags

object StagedRollouts {
    fun bucket(installId: String, version: String): Int =
        RemoteFlags.bucket(installId, "rollout:$version")

    fun included(rollout: Rollout, installId: String): Boolean {
        // A percent of 0 never qualifies, nor does a paused rollout or a blank id.
        if (rollout.paused || rollout.percent !in 1..100 || installId.isBlank()) return false
        return bucket(installId, rollout.version) < rollout.percent
    }

    suspend fun selected(
        manifest: UpdateManifest,
        stable: AvailableUpdate?,
        currentVersion: String,
        installId: String,
        pick: (UpdateManifest) -> AvailableUpdate?,
        healthy: suspend (String, String) -> Boolean,
    ): AvailableUpdate? {
        val rollout = manifest.rollout ?: return null
        if (!included(rollout, installId)) return null
        val candidate = pick(
            UpdateManifest(
                rollout.version,
                files = rollout.files,
                notes = rollout.notes,
            ),
        ) ?: return null
        // Health is checked last and only when the version checks pass. It is compared against
        // stable, or against current when stable is null.
        if (candidate.version != rollout.version ||
            !SemVer.isNewer(candidate.version, currentVersion) ||
            stable != null && !SemVer.isNewer(candidate.version, stable.version) ||
            !healthy(rollout.version, stable?.version ?: currentVersion)
        ) return null
        return candidate
    }
}
