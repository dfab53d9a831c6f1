package com.allavel.launcher.features.friends

/** Dismiss the invite [inviteId]. */
internal class DismissInviteAction(private val friendsService: FriendsService, private val inviteId: String) {
  suspend operator fun invoke(userId: String) {
    // Here the parameter is the acting user's id; the invite id is fixed at construction.
    friendsService.client.dismissInvite(userId, inviteId)
  }
}
