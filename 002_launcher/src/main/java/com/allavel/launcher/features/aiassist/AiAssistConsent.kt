package com.allavel.launcher.features.aiassist

import kotlinx.serialization.Serializable

/** Un conjunto por la esencia: solo las finalidades autorizadas. Por defecto, ninguna. */
@Serializable
data class AiAssistConsent(val purposes: Set<String> = emptySet())
