package com.allavel.launcher.features.serverpacks

/**
 * The preview of a server pack: the instance's mods with the side decided for each, and the
 * message of a failed Modrinth side lookup (null when it succeeded).
 */
data class ServerPackPlan(
    val mods: List<PackMod>,
    val lookupError: String?,
)
