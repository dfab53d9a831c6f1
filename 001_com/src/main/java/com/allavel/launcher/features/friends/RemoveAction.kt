package com.allavel.launcher.features.friends

/** Remove the friend [userId]. */
internal class RemoveAction(private val friendsService: FriendsService, private val userId: String) {
  suspend operator fun invoke(selfId: String) {
    // Own id first, then the friend being removed; client errors are not caught.
    friendsService.client.remove(selfId, userId)
  }
}
