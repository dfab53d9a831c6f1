/*
 * Maps each PluginApi value to a display name, showing BUKKIT as Bukkit/Spigot.
 */
package com.allavel.launcher.features.dropinstall

internal val PluginApi.label: String
    get() = when (this) {
        PluginApi.BUKKIT -> "Bukkit/Spigot"
        PluginApi.PAPER -> "Paper"
        PluginApi.BUNGEE -> "BungeeCord"
        PluginApi.VELOCITY -> "Velocity"
    }
