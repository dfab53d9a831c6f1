package com.allavel.launcher.features.friends

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stores the `show_bio` toggle on the account via `updateMe`.
 */
internal suspend fun updateShowBio(friends: FriendsService, v: Boolean) {
    // Only the show_bio key is sent; no other field is included.
    friends.updateMe(buildJsonObject { put("show_bio", v) })
}
