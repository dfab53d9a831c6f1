package com.allavel.launcher.features.testlab

import com.allavel.launcher.features.modpacks.update.ModpackUpdates
import com.allavel.launcher.features.modpacks.update.PackVersion
import com.allavel.launcher.instances.ModpackOrigin

/**
 * Runs [ModpackUpdates.updateInPlace] on the instance `id` for
 * [origin]/[target] with the default updater.
 *
 * Returns the number of changed content files (`written + removed`).
 */
internal class SafeModpackUpdateCount(
    private val packs: ModpackUpdates,
    private val origin: ModpackOrigin,
    private val target: PackVersion,
) {
    suspend operator fun invoke(id: String): Int {
        // The empty callback drops progress from the update.
        val result = packs.updateInPlace(id, origin, target, { })
        // For example, 3 written and 2 removed files give 5.
        return result.written + result.removed
    }
}
