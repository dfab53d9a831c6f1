package com.allavel.launcher.features.modtools

import kotlinx.serialization.Serializable

/** Persisted mod-tooling settings. */
@Serializable
data class ModToolsState(
    /** Instance names that skip the pre-launch check. */
    val skipPreLaunch: Set<String> = emptySet(),
    /** Whether background update checks run. */
    val backgroundUpdateChecks: Boolean = true,
)
