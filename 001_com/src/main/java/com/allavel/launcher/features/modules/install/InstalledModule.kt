package com.allavel.launcher.features.modules.install

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoded; the others, like id and sha256, are required.
 */
@Serializable
data class InstalledModule(
    val id: String,
    val name: String,
    val version: String,
    val enabled: Boolean = false,
    val installedAt: Long,
    val sha256: String,
    val official: Boolean = false,
    val alwaysAllow: Set<String> = emptySet(),
    val permissions: List<String> = emptyList(),
    val inSidebar: Boolean? = null,
)
