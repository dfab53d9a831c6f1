package com.allavel.launcher.features.hosting.plugins

/** Lists the installed plugins in the plugin [folder]. */
suspend fun installedPlugins(plugins: ServerPlugins, folder: PluginFolder): List<InstalledPlugin> =
    plugins.installed(folder)
