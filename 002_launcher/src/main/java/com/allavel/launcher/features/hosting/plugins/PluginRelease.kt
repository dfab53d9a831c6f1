package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.net.Checksum

/** Version installable d'un plugin, prête à télécharger et valider. */
data class PluginRelease(
    val source: PluginSource,
    val projectId: String,
    val versionId: String,
    val versionName: String,
    val fileName: String,
    val url: String,
    val checksums: List<Checksum>,
    val size: Long?,
)
