/*
 * Forwards the code unchanged to the friends service's sendRequest, suspending until it returns.
 */
package com.allavel.launcher.features.friends

private suspend fun sendFriendRequest(friends: FriendsService, code: String) {
    friends.sendRequest(code)
}
