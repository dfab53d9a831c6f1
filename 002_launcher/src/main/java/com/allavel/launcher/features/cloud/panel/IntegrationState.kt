package com.allavel.launcher.features.cloud.panel

/**
 * One integration's current state. [mode]/[address]/[port] are nullable
 * connection details; [restartRequired] flags a pending restart.
 */
data class IntegrationState(
    val enabled: Boolean,
    val mode: String?,
    val address: String?,
    val port: Int?,
    val restartRequired: Boolean,
)
