package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState

/** Send an add-request for the typed code, then clear the field if it went through. */
private suspend fun codeAndAddSubmit(friends: FriendsService, code: String, input: MutableState<String>) {
    // On a false result the typed code stays in the field.
    if (friends.sendRequest(code)) input.value = ""
}
