package com.allavel.launcher.features.friends

private suspend fun requestFriendSetup(chat: FriendChatService, friend: Friend) {
    // The instance comes from the friend's presence as read at call time.
    chat.requestSetup(friend.userId, friend.presence.instance)
}
