package com.allavel.launcher.features.friends

import kotlinx.serialization.Serializable

/** Everything the friends panel shows, as `/v1/friends` returns it. */
@Serializable
data class FriendsOverview(
    val me: FriendsMe? = null,
    val friends: List<Friend> = emptyList(),
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
    val invites: List<FriendInvite> = emptyList(),
    val blocked: List<FriendUser> = emptyList(),
)
