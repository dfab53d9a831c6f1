package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/** A mod's `links` block; every link may be absent. */
@Serializable
data class CfLinks(
    val websiteUrl: String? = null,
    val wikiUrl: String? = null,
    val issuesUrl: String? = null,
    val sourceUrl: String? = null,
)
