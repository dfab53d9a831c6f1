package com.allavel.launcher.core.modrinth

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Paces requests to at most [maxRequests] per [windowMillis] (a sliding window), and holds every
 * caller back while a pause set by [pauseFor] (a 429 or a spent budget) runs. Modrinth allows 300
 * requests a minute.
 */
class RateLimiter(
    private val maxRequests: Int = 300,
    private val windowMillis: Long = 60_000,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private val sent = ArrayDeque<Long>()
    @Volatile private var pausedUntil = 0L

    /** Suspends until a slot is free, then takes it. */
    suspend fun acquire() {
        mutex.withLock {
            while (true) {
                val now = clock()
                if (now < pausedUntil) {
                    delay(pausedUntil - now)
                    continue
                }
                while (sent.isNotEmpty() && now - sent.first() >= windowMillis) sent.removeFirst()
                if (sent.size < maxRequests) {
                    sent.addLast(now)
                    return
                }
                delay(windowMillis - (now - sent.first()))
            }
        }
    }

    /** Holds every request back for [millis] from now; a pause already running longer is kept. */
    fun pauseFor(millis: Long) {
        pausedUntil = maxOf(pausedUntil, clock() + millis)
    }
}
