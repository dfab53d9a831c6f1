/*
 * Lists four plugin platforms; the exhaustive when in label gives each a display name, so any new
 * constant needs its own branch.
 */
package com.allavel.launcher.features.dropinstall

public enum class PluginApi {
    BUKKIT,
    PAPER,
    BUNGEE,
    VELOCITY,
    ;

    /** The platform's display name. */
    val label: String
        get() = when (this) {
            BUKKIT -> "Bukkit"
            PAPER -> "Paper"
            BUNGEE -> "BungeeCord"
            VELOCITY -> "Velocity"
        }
}
