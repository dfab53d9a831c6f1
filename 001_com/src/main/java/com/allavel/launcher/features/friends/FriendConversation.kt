/*
 * Serializable list of messages plus a more flag; both fields take their defaults when absent from
 * the input.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendConversation(
    val messages: List<FriendMessage> = emptyList(),
    val more: Boolean = false,
)
