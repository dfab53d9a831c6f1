package com.allavel.launcher.features.playtime

import kotlinx.serialization.Serializable

/** Total amount of play accumulated for one (instance, day[, server]) bucket. */
@Serializable
data class DayTotal(
    val day: String,
    val instanceId: String,
    val server: String? = null,
    val seconds: Long,
)
