package com.allavel.launcher.game.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `arguments` block of a version JSON (1.13+). */
@Serializable
data class Arguments(
    val game: List<ArgumentEntry> = emptyList(),
    val jvm: List<ArgumentEntry> = emptyList(),
    @SerialName("default-user-jvm")
    val defaultUserJvm: List<ArgumentEntry> = emptyList(),
)
