package com.allavel.launcher.features.friends

/**
 * Passes the presence instance as read at call time.
 */
private suspend fun friendsContentRequestSetup(chat: FriendChatService, friend: Friend) {
    chat.requestSetup(friend.userId, friend.presence.instance)
}
