package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText

/** System notice in the chat, with a level and a text. */
data class NoticeChatEntry(
    override val id: Long,
    val level: String,
    val text: UiText,
) : ChatEntry
