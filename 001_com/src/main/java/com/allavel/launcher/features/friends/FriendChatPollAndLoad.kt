package com.allavel.launcher.features.friends

// Polls the chat service, then makes sure this friend's messages are loaded.

internal suspend fun pollAndLoad(chat: FriendChatService, friendId: String) {
    // Suspends until the poll finishes; only then is this friend's history loaded.
    chat.poll()
    chat.ensureLoaded(friendId)
}
