package com.allavel.launcher.features.modules.ai

import kotlinx.serialization.Serializable

/** Preferências do agente: modo yolo por usuário. */
@Serializable
private data class AgentPrefs(
    val yoloByUser: Map<String, Boolean> = emptyMap()
)
