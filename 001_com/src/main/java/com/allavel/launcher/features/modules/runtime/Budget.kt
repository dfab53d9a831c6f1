package com.allavel.launcher.features.modules.runtime

import java.lang.management.ManagementFactory

/**
 * A per-invocation budget: an instruction count, a script time ceiling, an optional wall-clock limit
 * and an allocation ceiling. `Budget(null)` has no wall-clock limit.
 *
 * Time spent inside host calls is tracked and deducted from the script time check, so the ceiling bounds
 * only script work. Cancellation is checked on every charge and after every host call.
 */
class Budget(private val wallLimitNanos: Long? = null) {
    private val startNanos = System.nanoTime()
    private val startAllocated = allocatedBytes()

    /** Set from another thread to abandon the invocation at its next check. */
    @Volatile
    var cancelled: Boolean = false

    private var instructions = 0L
    private var blockedNanos = 0L
    private var blockedSince = 0L

    /** Nesting depth of host calls; only the outermost entry and its matching exit accounts blocked time. */
    private var depth = 0

    fun charge(count: Int) {
        if (cancelled) throw InvocationCancelledError()
        instructions += count
        if (instructions > 50_000_000L) {
            throw BudgetExceededError("instruction budget of 50000000 exceeded")
        }
        val now = System.nanoTime()
        // Host-call time is subtracted, so 7 s elapsed with 3 s inside host calls counts as 4 s
        // and passes.
        if (now - startNanos - blockedNanos > 5_000_000_000L) {
            throw BudgetExceededError("script time budget of 5 s exceeded")
        }
        // Unlike the script ceiling, the wall-clock limit includes host-call time.
        if (wallLimitNanos != null && now - startNanos > wallLimitNanos) {
            throw BudgetExceededError("deactivate time limit of 2 s exceeded")
        }
        val allocated = allocatedBytes()
        // Either reading is -1 when the platform does not report allocation, and the memory check
        // is then skipped. The counter is per thread; 536_870_912 bytes is 512 MiB.
        if (allocated >= 0 && startAllocated >= 0 && allocated - startAllocated > 536_870_912L) {
            throw BudgetExceededError("memory budget exceeded (more than 512 MiB allocated)")
        }
    }

    /**
     * Runs [block] as a host call. Time spent inside is not charged to the script time ceiling. The clock
     * is read only at the outermost entry and exit; exits also run when [block] throws. Cancellation takes
     * precedence over whatever error [block] threw.
     */
    fun <T> hostCall(block: () -> T): T {
        depth += 1
        if (depth == 1) blockedSince = System.nanoTime()
        try {
            return block()
        } finally {
            depth -= 1
            // Only the outermost exit adds to blockedNanos, so nested host calls are not counted
            // twice.
            if (depth == 0) blockedNanos += System.nanoTime() - blockedSince
            // Thrown from finally, so it replaces whatever block returned or threw.
            if (cancelled) throw InvocationCancelledError()
        }
    }

    val wallElapsedNanos: Long
        get() = System.nanoTime() - startNanos

    val wallLimit: Long?
        get() = wallLimitNanos

    companion object {
        private val threads = ManagementFactory.getThreadMXBean() as? com.sun.management.ThreadMXBean

        /** Bytes allocated by the current thread, or -1 when the platform does not report it. */
        fun allocatedBytes(): Long = try {
            threads?.currentThreadAllocatedBytes ?: -1L
        } catch (_: Throwable) {
            -1L
        }
    }
}
