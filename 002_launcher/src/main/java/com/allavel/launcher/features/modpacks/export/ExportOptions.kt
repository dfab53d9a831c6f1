package com.allavel.launcher.features.modpacks.export

/** What to include besides mods, which are always in. */
data class ExportOptions(
    val worlds: Boolean = false,
    val configs: Boolean = true,
    val resourcePacks: Boolean = true,
    val shaderPacks: Boolean = true,
    val options: Boolean = false,
    /** Whether mods CurseForge does not know go into overrides instead of
     *  being left out. Off by default. */
    val includeUnlistedMods: Boolean = false,
)
