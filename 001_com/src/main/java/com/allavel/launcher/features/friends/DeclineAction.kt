package com.allavel.launcher.features.friends

/** Decline the friend request involving [userId]. */
internal class DeclineAction(private val friendsService: FriendsService, private val userId: String) {
  suspend operator fun invoke(selfId: String) {
    // Own id first, then the other user's; client exceptions propagate to the caller unchanged.
    friendsService.client.decline(selfId, userId)
  }
}
