package com.allavel.launcher.features.cloud.api

/**
 * The startup configuration of a server.
 */
data class Startup(
    val command: String,
    val image: String,
    val variables: List<StartupVariable>,
    val eggId: Int?,
    val eggName: String?,
    val images: Map<String, String>,
    val canEditCommand: Boolean,
    val freeTier: Boolean,
)
