package com.allavel.launcher.features.cloud.panel

/**
 * The state of each [Integration], or null when absent.
 */
data class Integrations(
    val crossplay: IntegrationState?,
    val voiceChat: IntegrationState?,
)
