/*
 * Serializable version manifest holding the latest release and snapshot identifiers plus every
 * listed version.
 */
package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionManifest(
    val latest: Latest,
    val versions: List<ManifestVersion>
) {
    @Serializable
    data class Latest(
        val release: String,
        val snapshot: String
    )
}
