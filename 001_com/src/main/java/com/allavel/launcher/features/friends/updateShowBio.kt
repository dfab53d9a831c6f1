/*
 * Sends a profile update whose body holds only the show_bio flag, set to v.
 */
package com.allavel.launcher.features.friends

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun updateShowBio(
    friends: FriendsService,
    v: Boolean,
) {
    friends.updateMe(
        buildJsonObject { put("show_bio", v) },
    )
}
