package com.allavel.launcher.features.friends

// Loads older messages for this friend.

internal suspend fun loadOlderMessages(chat: FriendChatService, friendId: String) =
    chat.loadOlder(friendId)
