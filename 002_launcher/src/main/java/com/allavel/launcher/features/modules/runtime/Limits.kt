package com.allavel.launcher.features.modules.runtime

/** Resource limits of the runtime, as constants. */
object Limits {
    /** Instruction budget. */
    const val INSTRUCTIONS = 50_000_000L
    /** Number of instructions between two budget observer notifications. */
    const val OBSERVER_THRESHOLD = 10_000
    /** Script time limit, in nanoseconds. */
    const val SCRIPT_TIME_NANOS = 5_000_000_000L
    /** Wall-clock limit for deactivation, in nanoseconds. */
    const val DEACTIVATE_WALL_NANOS = 2_000_000_000L
    /** Maximum call-stack depth. */
    const val STACK_DEPTH = 1_000
    /** Allocation budget: 512 MiB. */
    const val ALLOCATION_BYTES = 512L * 1024 * 1024
    /** Maximum length of a built string. */
    const val MAX_BUILT_STRING = 16 * 1024 * 1024
    /** Maximum fill length. */
    const val MAX_FILL_LENGTH = 16 * 1024 * 1024
    /** Maximum number of queued events. */
    const val EVENT_QUEUE = 100
    /** Number of budget failures within [BUDGET_WINDOW_MS]. */
    const val BUDGET_FAILURES = 3
    /**
     * 10 × 60 × 1000 = 600,000 ms, i.e. ten minutes.
     */
    const val BUDGET_WINDOW_MS = 10L * 60 * 1000
}
