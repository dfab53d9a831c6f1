package com.allavel.launcher.features.friends

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends a partial update holding only the show_server flag.
 */
private suspend fun codeAndAddShowServerUpdate(friends: FriendsService, on: Boolean) {
    friends.updateMe(buildJsonObject { put("show_server", on) })
}
