/*
 * Returns whatever version changelogs ServerMods gives for one pending update on a server.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.VersionChangelog

internal suspend fun loadModChangelogs(
    mods: ServerMods,
    serverId: String,
    update: ContentUpdate,
): List<VersionChangelog> = mods.changelogs(serverId, update)
