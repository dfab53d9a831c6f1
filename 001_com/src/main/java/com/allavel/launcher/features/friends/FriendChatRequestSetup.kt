package com.allavel.launcher.features.friends

// Requests setup for this friend's current presence instance.

internal suspend fun requestSetupFor(chat: FriendChatService, friendId: String, friend: Friend) =
    chat.requestSetup(friendId, friend.presence.instance)
