package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/** One entry of `/minecraft/version`. */
@Serializable
data class CfMinecraftVersion(
    val versionString: String = "",
)
