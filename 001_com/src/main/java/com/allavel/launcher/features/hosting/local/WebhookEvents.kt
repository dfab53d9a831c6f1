/*
 * Holds serializable per-event on/off flags: started, stopped and crashed default on, playerJoined
 * off.
 */
package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.Serializable

/**
 * Default values make each field optional when decoding, so absent fields take these defaults.
 */
@Serializable
data class WebhookEvents(
    val started: Boolean = true,
    val stopped: Boolean = true,
    val crashed: Boolean = true,
    val playerJoined: Boolean = false,
)
