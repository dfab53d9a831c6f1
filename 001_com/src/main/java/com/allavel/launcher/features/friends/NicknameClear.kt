package com.allavel.launcher.features.friends

// Clears the friend's nickname by setting it to an empty string.

internal suspend fun clearNickname(friends: FriendsService, friend: Friend) =
    friends.setNickname(friend.userId, "")
