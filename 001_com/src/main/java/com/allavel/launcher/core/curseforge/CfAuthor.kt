package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/** One of a mod's listed authors. */
@Serializable
data class CfAuthor(
    val id: Int = 0,
    val name: String = "",
    val url: String? = null,
)
