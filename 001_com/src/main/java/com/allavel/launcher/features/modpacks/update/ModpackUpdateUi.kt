package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.instances.Instance

/** Re-checks for updates of [instance] as a forced check. */
internal suspend fun ModpackUpdates.checkUpdate(instance: Instance) {
    check(instance, true)
}

/** Loads the changelogs for [target] from the versions known to [check]. */
internal suspend fun ModpackUpdates.loadChangelogs(
    instance: Instance,
    check: PackCheck.Loaded,
    target: PackVersion,
): List<VersionChangelog> = changelogs(instance, check.versions, target)
