package com.allavel.launcher.core.modrinth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of `/v2/tag/category`. */
@Serializable
data class CategoryTag(
    val name: String,
    @SerialName("project_type") val projectType: String = "",
    val header: String = "",
    /** SVG markup. */
    val icon: String = "",
)
