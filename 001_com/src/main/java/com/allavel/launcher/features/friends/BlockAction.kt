package com.allavel.launcher.features.friends

/** Block the user [userId]. */
internal class BlockAction(private val friendsService: FriendsService, private val userId: String) {
  suspend operator fun invoke(selfId: String) {
    // The caller's own id comes first, then the blocked user; client errors are not caught.
    friendsService.client.block(selfId, userId)
  }
}
