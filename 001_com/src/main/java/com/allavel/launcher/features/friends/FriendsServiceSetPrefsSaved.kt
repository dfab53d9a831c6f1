package com.allavel.launcher.features.friends

import kotlinx.serialization.json.JsonObject

/**
 * Sends the preference changes for [userId] and returns the saved preferences.
 */
private class FriendsServiceSetPrefsSaved(
    private val service: FriendsService,
    private val userId: String,
    private val changes: JsonObject,
) {
    /**
     * The call argument is passed first and [userId] second; the reply from putPrefs is returned
     * as the saved preferences.
     */
    suspend operator fun invoke(it: String): FriendPrefs =
        service.client.putPrefs(it, userId, changes)
}
