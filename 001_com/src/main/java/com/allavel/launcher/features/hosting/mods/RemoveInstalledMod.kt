/*
 * Removes a mod by its file name through ServerMods, then returns a message naming it.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.i18n.UiText

internal suspend fun removeInstalledMod(
    mods: ServerMods,
    serverId: String,
    mod: InstalledServerMod,
): UiText? {
    mods.remove(serverId, mod.fileName)
    return UiText.of(ServerModsStrings.removed, mod.name)
}
