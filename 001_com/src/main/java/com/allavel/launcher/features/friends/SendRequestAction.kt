package com.allavel.launcher.features.friends

/** Send a friend request using the friend code [code]. */
internal class SendRequestAction(private val friendsService: FriendsService, private val code: String) {
  suspend operator fun invoke(userId: String): FriendRequestResult {
    // The client's result is returned as is, with no mapping or error handling here.
    return friendsService.client.sendRequest(userId, code)
  }
}
