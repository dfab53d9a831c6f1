package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One direct message between two friends. [kind] is "text" for a chat line, or "setup_offer" /
 * "setup_request" for a shared setup ([shareCode] carries the offered pack).
 */
@Serializable
data class FriendMessage(
    val id: String,
    val seq: Long = 0,
    val from: String,
    val to: String,
    val kind: String = "text",
    val text: String = "",
    @SerialName("share_code") val shareCode: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)

/** How often the chat polls: an open chat, the friends panel, or in the background. */
enum class ChatPollMode { CHAT, PANEL, BACKGROUND }
