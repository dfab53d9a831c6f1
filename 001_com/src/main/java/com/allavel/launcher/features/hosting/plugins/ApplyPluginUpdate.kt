package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.UiText

/** Applies an available [update] for [plugin] and returns the success message. */
suspend fun applyPluginUpdate(
    plugins: ServerPlugins,
    folder: PluginFolder,
    update: PluginUpdate,
    plugin: InstalledPlugin,
): UiText {
    plugins.applyUpdate(folder, update)
    // Falls back to the file name when the plugin's name is null.
    return UiText.of(PluginStrings.updated, plugin.name ?: plugin.fileName)
}
