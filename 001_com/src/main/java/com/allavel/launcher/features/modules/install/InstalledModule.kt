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
    val installedAtMillis: Long,
    val sha256: String,
    val official: Boolean = false,
    val alwaysAllow: Set<String> = emptySet(),
    val approvedPermissions: List<String> = emptyList(),
    val showInSidebar: Boolean? = null,
)

/** Whether the module gets its own sidebar section: its own choice, else official modules do; disabled ones never. */
val InstalledModule.showsInSidebar: Boolean
    get() = enabled && (showInSidebar ?: official)
