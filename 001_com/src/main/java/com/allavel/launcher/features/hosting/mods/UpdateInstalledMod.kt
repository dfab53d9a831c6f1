/*
 * Applies one pending update through ServerMods and returns a message naming the mod; errors from
 * applyUpdate propagate to the caller.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.i18n.UiText

internal suspend fun updateInstalledMod(
    mods: ServerMods,
    serverId: String,
    update: ContentUpdate,
    mod: InstalledServerMod,
): UiText? {
    mods.applyUpdate(serverId, update)
    return UiText.of(ServerModsStrings.updated, mod.name)
}
