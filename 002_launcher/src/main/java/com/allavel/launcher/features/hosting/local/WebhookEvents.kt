package com.allavel.launcher.features.hosting.local

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take these defaults: lifecycle events on, player joins off.
 */
@Serializable
data class WebhookEvents(
    val started: Boolean = true,
    val stopped: Boolean = true,
    val crashed: Boolean = true,
    val playerJoined: Boolean = false,
)
