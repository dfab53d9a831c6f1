package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay

internal suspend fun FriendChatService.runPollLoop(pair: Pair<Boolean, ChatPollMode>) {
    val (on, m) = pair
    // When off, clear the chat state and cursor, then return without polling.
    if (!on) {
        _state.value = ChatState()
        cursor = null
        return
    }
    while (true) {
        poll()
        val wait = ChatRules.delayMs(m, idlePolls, errors)
        // Snapshot before sleeping so any wake change ends the wait early.
        val woke = wake.value
        var slept = 0L
        // Sleep in 250 ms steps so a wake signal cuts the wait short.
        while (slept < wait && wake.value == woke) {
            delay(250)
            slept += 250
        }
    }
}
