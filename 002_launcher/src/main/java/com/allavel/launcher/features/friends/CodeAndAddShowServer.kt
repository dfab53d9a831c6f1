package com.allavel.launcher.features.friends

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Updates the user's own `show_server` setting. */
private suspend fun codeAndAddShowServer(friends: FriendsService, on: Boolean) {
    // The body carries only the show_server key; no other fields are sent.
    friends.updateMe(buildJsonObject { put("show_server", on) })
}
