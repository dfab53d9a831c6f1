package com.allavel.launcher.features.modules.runtime

import java.lang.management.ManagementFactory

class Budget(private val wallLimitNanos: Long? = null) {
    private val startNanos = System.nanoTime()
    private val startAllocated = allocatedBytes()
    @Volatile var cancelled = false

    private var instructions = 0L
    private var blockedNanos = 0L
    private var blockedSince = 0L
    private var depth = 0

    companion object {
        private val threads = (ManagementFactory.getThreadMXBean() as? com.sun.management.ThreadMXBean)
        /**
         * Returns -1 when the JVM cannot report per-thread allocation; the memory check is then
         * skipped.
         */
        fun allocatedBytes(): Long =
            try { threads?.currentThreadAllocatedBytes ?: -1L } catch (e: Throwable) { -1L }
    }

    fun charge(count: Int) {
        if (cancelled) throw InvocationCancelledError()
        instructions += count
        if (instructions > 50_000_000L) throw BudgetExceededError("instruction budget of 50000000 exceeded")
        val now = System.nanoTime()
        // Script time excludes time spent in host calls; the wall limit below does not.
        if (now - startNanos - blockedNanos > 5_000_000_000L) throw BudgetExceededError("script time budget of 5 s exceeded")
        if (wallLimitNanos != null && now - startNanos > wallLimitNanos) throw BudgetExceededError("deactivate time limit of 2 s exceeded")
        val allocated = allocatedBytes()
        if (allocated >= 0 && startAllocated >= 0 && allocated - startAllocated > 512L * 1024 * 1024)
            throw BudgetExceededError("memory budget exceeded (more than 512 MiB allocated)")
    }

    // Time spent inside (possibly nested) host calls is excluded from the script time budget.
    fun <T> hostCall(block: () -> T): T {
        depth++
        if (depth == 1) blockedSince = System.nanoTime()
        try {
            return block()
        } finally {
            depth--
            if (depth == 0) blockedNanos += System.nanoTime() - blockedSince
            // Thrown from finally, this replaces any exception the block raised.
            if (cancelled) throw InvocationCancelledError()
        }
    }

    val wallElapsedNanos get() = System.nanoTime() - startNanos
    val wallLimit get() = wallLimitNanos
}
