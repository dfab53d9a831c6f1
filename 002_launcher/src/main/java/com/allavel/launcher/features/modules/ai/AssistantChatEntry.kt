package com.allavel.launcher.features.modules.ai

/** Mensaje del asistente (texto). [streaming] queda a true mientras siguen llegando tokens. */
data class AssistantChatEntry(
    override val id: Long,
    val content: String,
    val reasoning: String,
    val streaming: Boolean,
) : ChatEntry
