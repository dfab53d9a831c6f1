/*
 * Serializable reference to one version of a provider project, carrying optional display metadata.
 */
package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * Only projectId and versionId lack defaults, so decoded input must supply both.
 */
@Serializable
data class ProviderRef(
    val projectId: String,
    val versionId: String,
    val versionNumber: String = "",
    val fileName: String = "",
    val title: String = "",
    val slug: String? = null,
    val iconUrl: String? = null,
    val projectType: String? = null,
    val websiteUrl: String? = null,
)
