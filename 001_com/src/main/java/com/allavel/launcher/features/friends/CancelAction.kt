package com.allavel.launcher.features.friends

/** Cancel the friend request involving [userId]. */
internal class CancelAction(private val friendsService: FriendsService, private val userId: String) {
  suspend operator fun invoke(selfId: String) {
    // The caller's id comes before the other user's; no errors are caught here.
    friendsService.client.cancel(selfId, userId)
  }
}
