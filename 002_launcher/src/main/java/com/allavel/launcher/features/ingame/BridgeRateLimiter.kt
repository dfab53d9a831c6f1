package com.allavel.launcher.features.ingame

import kotlin.math.min

/**
 * Rate limiter for bridge ops: a global `burst`/`refillPerSecond` token bucket bounds the total op
 * rate, and an independent `perMinute` sliding window per [BridgeOp] bounds each op on its own.
 */
class BridgeRateLimiter(
    private val limits: BridgeLimits,
    private val clock: () -> Long,
) {
    private var tokens = limits.burst
    private var last = clock()
    private val windows = HashMap<BridgeOp, ArrayDeque<Long>>()

    fun allow(op: BridgeOp): Boolean {
        val now = clock()
        // Global total-rate bucket.
        tokens = min(limits.burst, tokens + ((now - last) / 1000.0) * limits.refillPerSecond)
        last = now
        if (tokens < 1.0) return false
        // Independent per-op sliding 60 s window.
        val w = windows.getOrPut(op) { ArrayDeque() }
        // An entry exactly 60,000 ms old has already expired.
        while (w.isNotEmpty() && now - w.first() >= 60_000L) w.removeFirst()
        // Ops absent from perMinute get 30 per window.
        val cap = limits.perMinute[op] ?: 30
        if (w.size >= cap) return false
        // The token is spent only after both checks pass, so a refused call costs nothing.
        tokens -= 1.0
        w.addLast(now)
        return true
    }
}
