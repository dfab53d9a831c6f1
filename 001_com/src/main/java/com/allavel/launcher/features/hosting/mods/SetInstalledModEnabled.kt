/*
 * Turns a mod on or off by its file name and always returns null instead of a message.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.i18n.UiText

internal suspend fun setInstalledModEnabled(
    mods: ServerMods,
    serverId: String,
    mod: InstalledServerMod,
    on: Boolean,
): UiText? {
    mods.setEnabled(serverId, mod.fileName, on)
    return null
}
