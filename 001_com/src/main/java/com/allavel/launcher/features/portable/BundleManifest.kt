package com.allavel.launcher.features.portable

import com.allavel.launcher.instances.Instance
import kotlinx.serialization.Serializable

/**
 * Manifesto gravado junto do bundle: descreve a instância exportada e o que veio com ela.
 */
@Serializable
data class BundleManifest(
    val format: Int = 1,
    val createdAt: Long,
    val launcherVersion: String,
    val instance: Instance,
    val withWorlds: Boolean,
    val withJava: Boolean,
    val files: Int,
    val bytes: Long,
    val os: String? = null,
)
