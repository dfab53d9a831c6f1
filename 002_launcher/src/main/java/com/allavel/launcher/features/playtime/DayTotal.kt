package com.allavel.launcher.features.playtime

import kotlinx.serialization.Serializable

/**
 * The server defaults to null, so decoded data may leave it out.
 */
@Serializable
data class DayTotal(val day: String, val instanceId: String, val server: String? = null, val seconds: Long)
