package com.allavel.launcher.core.modrinth

import kotlinx.serialization.Serializable

/** One v3 `link_urls` entry (discord, site, wiki, ...). */
@Serializable
data class ProjectLink(
    val platform: String? = null,
    val donation: Boolean = false,
    val url: String? = null,
)
