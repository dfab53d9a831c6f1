package com.allavel.launcher.features.cloud.api

/** /servers/{id}/schedules. */
data class Schedule(
    val id: String, val name: String, val command: String,
    val frequency: String, val minute: Int, val hour: Int,
    val weekday: Int, val lastRunAt: String?,
)
