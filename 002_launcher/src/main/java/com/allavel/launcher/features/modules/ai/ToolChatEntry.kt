package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText

import java.nio.file.Path

/** One tool call shown in the chat. */
data class ToolChatEntry(
    override val id: Long,
    val callId: String,
    val tool: String,
    val summary: UiText,
    val mutating: Boolean,
    val status: ToolStatus,
    val details: List<UiText> = emptyList(),
    val approved: Boolean = false,
    val preview: String? = null,
    val trashed: Pair<String, Path>? = null,
    val restored: Boolean = false,
) : ChatEntry
