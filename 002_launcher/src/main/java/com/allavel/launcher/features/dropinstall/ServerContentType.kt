package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.mods.ModServerTarget
import com.allavel.launcher.features.hosting.plugins.PluginPlatform

/**
 * Where a dropped file can go.
 *
 * A plugin platform is checked first, then a mod target; a server with
 * neither is [Neither].
 */
public sealed interface ServerContentType {
    public data class Plugins(val platform: PluginPlatform) : ServerContentType

    public data class Mods(val target: ModServerTarget) : ServerContentType

    public data object Neither : ServerContentType

    public companion object {
        public fun of(server: LocalServer): ServerContentType {
            // Checked before mods, so a server with a plugin platform is always Plugins even if it
            // also has a mod target.
            PluginPlatform.forSoftware(server.software)?.let { return Plugins(it) }
            // Having no mod target either yields Neither.
            return ModServerTarget.of(server)?.let { Mods(it) } ?: Neither
        }
    }
}
