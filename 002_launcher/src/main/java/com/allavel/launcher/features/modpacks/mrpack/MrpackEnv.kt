package com.allavel.launcher.features.modpacks.mrpack

import kotlinx.serialization.Serializable

/** Soporte por entorno. */
@Serializable
data class MrpackEnv(
    val client: String = "required",
    val server: String = "required",
)
