package com.allavel.launcher.features.portable

import com.allavel.launcher.instances.Instance
import kotlinx.serialization.Serializable

/**
 * Resumen del bundle portable.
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
    /** Nombre del SO del bundle, o null si no se indica. */
    val os: String? = null,
)
