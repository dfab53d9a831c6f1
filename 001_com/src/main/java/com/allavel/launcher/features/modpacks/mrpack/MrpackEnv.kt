package com.allavel.launcher.features.modpacks.mrpack

import kotlinx.serialization.Serializable

/** Per-side environment support of an `.mrpack` file. */
@Serializable
data class MrpackEnv(
    val client: String = "required",
    val server: String = "required",
)
