package com.allavel.launcher.features.friends

/** Accept the friend request involving [userId]. */
internal class AcceptAction(private val friendsService: FriendsService, private val userId: String) {
  suspend operator fun invoke(selfId: String) {
    // The acting user's id goes first, then the target; client errors reach the caller.
    friendsService.client.accept(selfId, userId)
  }
}
