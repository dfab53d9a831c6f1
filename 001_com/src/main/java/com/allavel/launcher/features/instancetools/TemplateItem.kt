/*
 * Describes one content entry of a template as a serializable record: its kind, provider, project
 * and version identifiers, plus display details.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import kotlinx.serialization.Serializable

/**
 * Input that leaves out title, fileName or enabled still decodes, using empty strings and true.
 */
@Serializable
data class TemplateItem(
    val kind: ContentKind,
    val provider: ContentProvider,
    val projectId: String,
    val versionId: String,
    val title: String = "",
    val fileName: String = "",
    val enabled: Boolean = true,
)
