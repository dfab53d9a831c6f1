package com.allavel.launcher.features.aiassist

import kotlinx.serialization.Serializable

/** Persisted record of which AI purposes the user has granted. */
@Serializable
data class AiAssistConsent(
    val purposes: Set<String> = emptySet(),
)
