package com.allavel.launcher.features.friends

/**
 * Suspends until the service refresh returns; must run inside a coroutine.
 */
private suspend fun refreshFriends(friends: FriendsService) {
    friends.refresh()
}
