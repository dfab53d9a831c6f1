package com.allavel.launcher.features.friends

/**
 * The Boolean result is ignored; unlike codeAndAddSubmit, no input is cleared.
 */
private suspend fun friendsContentSendCode(friends: FriendsService, code: String) {
    friends.sendRequest(code)
}
