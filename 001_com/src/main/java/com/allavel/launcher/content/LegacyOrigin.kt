package com.allavel.launcher.content

import kotlinx.serialization.Serializable

/**
 * Project and version identifiers of a legacy content origin.
 */
@Serializable
data class LegacyOrigin(val projectId: String, val versionId: String)
