package com.allavel.launcher.features.friends

/**
 * Any exception thrown by refresh reaches the caller.
 */
private suspend fun friendsContentRefresh(friends: FriendsService) { friends.refresh() }
