package com.allavel.launcher.features.hosting.plugins

import androidx.compose.runtime.MutableState

import com.allavel.launcher.i18n.UiText

/**
 * Checks the plugin [folder] for available updates, stores them into [updates] (keyed by file
 * name), and returns a message when none are found — null otherwise.
 */
suspend fun checkPluginUpdates(
    plugins: ServerPlugins,
    folder: PluginFolder,
    platform: PluginPlatform,
    minecraftVersion: String,
    updates: MutableState<Map<String, PluginUpdate>>,
): UiText? {
    val found = plugins.checkUpdates(folder, platform, minecraftVersion)
    // Replaces the whole map, so results from an earlier check are dropped; with duplicate file
    // names the last one wins.
    updates.value = found.associateBy { it.fileName }
    return if (found.isEmpty()) UiText.of(PluginStrings.noUpdates) else null
}
