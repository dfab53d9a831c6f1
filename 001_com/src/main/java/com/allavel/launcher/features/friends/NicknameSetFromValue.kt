package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState

// Sets the friend's nickname to the dialog's current value.

internal suspend fun setNicknameFromValue(
    friends: FriendsService,
    friend: Friend,
    value: MutableState<String>,
) = friends.setNickname(friend.userId, value.value)
