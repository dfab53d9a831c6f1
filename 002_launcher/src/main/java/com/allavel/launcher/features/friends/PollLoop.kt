package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay

private class PollLoop(private val service: FriendChatService) {
    suspend operator fun invoke(pair: Pair<Boolean, ChatPollMode>) {
        val (on, mode) = pair
        if (!on) {
            // Disabled: clear the cached state and reset the cursor.
            service._state.value = ChatState()
            service.cursor = null
            return
        }
        // Loops until the coroutine is cancelled or poll throws.
        while (true) {
            service.poll()
            val wait = ChatRules.delayMs(mode, service.idlePolls, service.errors)
            val woke = service.wake.value
            // Sleep the backoff in 250 ms steps, but wake early when the wake counter changes.
            var slept = 0L
            // Sleeps in whole 250 ms steps, so a 600 ms wait sleeps 750 ms.
            while (slept < wait && service.wake.value == woke) {
                delay(250)
                slept += 250
            }
        }
    }
}
