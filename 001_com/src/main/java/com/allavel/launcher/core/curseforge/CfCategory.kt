/*
 * Category record decoded by kotlinx.serialization; only id is required, and absent fields default
 * to empty strings or null.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfCategory(
    val id: Int,
    val name: String = "",
    val slug: String = "",
    val iconUrl: String? = null,
    val classId: Int? = null,
    val parentCategoryId: Int? = null,
    val isClass: Boolean? = null,
)
