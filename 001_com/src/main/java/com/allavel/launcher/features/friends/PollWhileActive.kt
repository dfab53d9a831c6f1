package com.allavel.launcher.features.friends

import kotlinx.coroutines.delay

private const val POLL_INTERVAL_MS = 30_000L

/**
 * Poll loop for one (active, visible) pair. When inactive it resets the state and returns;
 * otherwise it refreshes on schedule and ticks until cancelled.
 */
internal suspend fun PlaySessionService.pollWhileActive(dataReady: Pair<Boolean, Boolean>) {
    val (isActive, visible) = dataReady
    if (!isActive) {
        _state.value = PlaySessionsUiState()
        return
    }
    // Zero makes the first pass refresh at once.
    var nextRefreshDue = 0L
    var now = 0L
    var refreshedThisTick = false
    while (true) {
        if (refreshedThisTick) {
            // Visible: 60 s after the pre-refresh time, so every second 30 s tick; hidden: 300 s.
            nextRefreshDue = now + if (visible) 60_000L else 300_000L
        } else {
            now = System.currentTimeMillis()
            if (now >= nextRefreshDue) {
                refresh()
                refreshedThisTick = true
                continue // schedule the next refresh from the time read before this one
            }
        }
        refreshedThisTick = false
        tick(System.currentTimeMillis())
        delay(POLL_INTERVAL_MS)
    }
}
