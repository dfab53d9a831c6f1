package com.allavel.launcher.features.friends

import androidx.compose.runtime.DisposableEffectResult

/**
 * Marks the chat with this friend as hidden when the effect is disposed.
 */
class ChatDisposable(
    private val chat: FriendChatService,
    private val friendId: String,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        chat.chatHidden(friendId)
    }
}
