/*
 * Fixes the pack source, target version and updater at construction, so a caller can apply that
 * same update to any clone by its id alone.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.features.modpacks.update.ModpackUpdater
import com.allavel.launcher.features.modpacks.update.ModpackUpdates
import com.allavel.launcher.features.modpacks.update.PackVersion
import com.allavel.launcher.instances.ModpackOrigin

/**
 * Applies the pack update to the clone `cloneId` via
 * [com.allavel.launcher.features.modpacks.update.ModpackUpdates.updateInPlace],
 * targeting [origin]/[target] and using [cloneUpdater].
 */
internal class SafeModpackCloneUpdate(
    private val packs: ModpackUpdates,
    private val origin: ModpackOrigin,
    private val target: PackVersion,
    private val cloneUpdater: ModpackUpdater,
) {
    /**
     * Returns Unit and discards what updateInPlace returns, unlike SafeModpackUpdateCount, which
     * sums written and removed files.
     */
    suspend operator fun invoke(cloneId: String) {
        // The empty lambda is a no-op for the fourth argument, so nothing from it reaches this
        // class's caller.
        packs.updateInPlace(cloneId, origin, target, { }, cloneUpdater)
    }
}
