package com.allavel.launcher.features.friends

import androidx.compose.runtime.MutableState

/**
 * The input is cleared only on success, so a failed code stays in the field.
 */
private suspend fun codeAndAddSubmit(friends: FriendsService, code: String, input: MutableState<String>) {
    if (friends.sendRequest(code)) input.value = ""
}
