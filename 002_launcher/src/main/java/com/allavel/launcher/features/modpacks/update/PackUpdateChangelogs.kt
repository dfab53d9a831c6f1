package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.instances.Instance

/**
 * Loads the changelogs between the checked pack versions and [target] for
 * the update dialog.
 */
internal suspend fun loadPackChangelogs(
    updates: ModpackUpdates,
    instance: Instance,
    check: PackCheck.Loaded,
    target: PackVersion,
): List<VersionChangelog> =
    updates.changelogs(instance, check.versions, target)
