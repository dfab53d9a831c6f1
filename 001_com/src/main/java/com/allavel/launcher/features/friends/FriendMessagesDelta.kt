package com.allavel.launcher.features.friends

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of new direct messages after a cursor; [cursor] is the one to ask with next and
 * [unread] the unread count per friend id.
 */
@Serializable
data class FriendMessagesDelta(
    val messages: List<FriendMessage> = emptyList(),
    val cursor: String? = null,
    val more: Boolean = false,
    val unread: Map<String, Int> = emptyMap(),
    @SerialName("total_unread") val totalUnread: Int = 0,
)
