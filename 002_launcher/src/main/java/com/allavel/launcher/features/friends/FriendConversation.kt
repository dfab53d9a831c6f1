package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/**
 * The defaults let JSON without either field decode as no messages and more = false.
 */
@Serializable
data class FriendConversation(
    val messages: List<FriendMessage> = emptyList(),
    val more: Boolean = false,
)
