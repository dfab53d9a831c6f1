package com.allavel.launcher.instances

import com.allavel.launcher.content.ContentProvider
import kotlinx.serialization.Serializable

/**
 * Where an instance came from when it was installed from a modpack.
 */
@Serializable
data class ModpackOrigin(
    val provider: ContentProvider,
    /** The project id of the modpack at the provider. */
    val projectId: String,
    /** The provider's id of the exact version installed. */
    val versionId: String,
    /** Human version label. */
    val versionNumber: String = "",
    /** The modpack project title. */
    val title: String = "",
    val iconUrl: String? = null,
    val installedAt: Long = 0L,
)
