package com.allavel.launcher.features.ingame

/** A two-sided rate limiter: a global token bucket (burst absorption) AND a sliding 60-second window
 *  per operation (sustained cap). Both must allow. The clock is injected. */
class BridgeRateLimiter(private val limits: BridgeLimits, private val clock: () -> Long) {
    private var tokens = limits.burst.toDouble()
    private var last = clock()
    private val windows = HashMap<BridgeOp, ArrayDeque<Long>>()

    fun allow(op: BridgeOp): Boolean {
        val now = clock()
        // Refill is proportional to elapsed time: 500 ms at 2 per second adds 1.0 token, never
        // exceeding burst.
        tokens = minOf(limits.burst.toDouble(), tokens + ((now - last) / 1000.0) * limits.refillPerSecond)
        last = now
        val window = windows.getOrPut(op) { ArrayDeque() }
        while (window.isNotEmpty() && now - window.first() >= 60_000) window.removeFirst()
        val cap = limits.perMinute[op] ?: 30
        // A refused call spends no token and records no timestamp.
        if (tokens >= 1.0 && window.size < cap) {
            tokens -= 1.0
            window.addLast(now)
            return true
        }
        return false
    }
}
