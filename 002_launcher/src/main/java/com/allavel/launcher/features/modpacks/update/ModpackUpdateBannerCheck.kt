package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.instances.Instance

/**
 * Runs an interactive update check for the instance's modpack, as the
 * update banner does.
 */
internal suspend fun checkModpackUpdates(updates: ModpackUpdates, instance: Instance) {
    // Always interactive, because this entry point takes no flag for quiet checks.
    updates.check(instance, interactive = true)
}
