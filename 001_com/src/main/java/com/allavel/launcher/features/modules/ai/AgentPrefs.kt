package com.allavel.launcher.features.modules.ai

import kotlinx.serialization.Serializable

/** Per-user agent settings: the YOLO toggle keyed by user. */
@Serializable
internal data class AgentPrefs(
    val yoloByUser: Map<String, Boolean> = emptyMap(),
)
