/*
 * Serializable install record holding a ContentProvider, a project id and a free-form type string;
 * the id keeps its property name as the key.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider
import kotlinx.serialization.Serializable

@Serializable
data class TrendingInstall(
    val provider: ContentProvider,
    val projectId: String,
    val type: String,
)
