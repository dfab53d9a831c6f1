package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.UiText

/** Toggles the enabled state of [plugin] in the plugin [folder]. Always returns null. */
suspend fun setPluginEnabled(
    plugins: ServerPlugins,
    folder: PluginFolder,
    plugin: InstalledPlugin,
    on: Boolean,
): UiText? {
    plugins.setEnabled(folder, plugin.fileName, on)
    // The null result means no message follows a successful toggle.
    return null
}
