package com.allavel.launcher.game.launch

/**
 * Pure state machine behind lingering-process detection, separated from the
 * process polling so it can be unit-tested without spawning anything.
 *
 * The detector decides when a launched game "lingers": a window of it was
 * seen, then no window was visible for the whole grace period while its
 * process stayed alive.
 *
 * Invariants that keep it safe:
 *  - It never reports before it has OBSERVED a visible window, so slow
 *    window creation at startup can never be mistaken for a lingering game.
 *  - An inconclusive probe ([observe] with null) is ignored: it changes no
 *    state and is never reported.
 *  - It is one-shot per tracked game: after reporting, [observe] returns
 *    false forever.
 */
class LingerDetector(private val graceMs: Long = GRACE_MS) {

    private var sawWindow = false
    /**
     * -1 marks that no window-less streak is running, so timestamps are assumed to be
     * non-negative.
     */
    private var goneSince = -1L
    private var reported = false

    /**
     * @param hasVisibleWindow true when a window of the process is visible,
     *   false when its process is alive but has no visible window, null when
     *   the probe was inconclusive
     * @return true exactly once, on the observation that the grace period
     *   elapsed; false on every other call, including after the report
     */
    fun observe(nowMs: Long, hasVisibleWindow: Boolean?): Boolean {
        if (reported || hasVisibleWindow == null) return false
        if (hasVisibleWindow) {
            sawWindow = true
            // A window showing again ends the streak, so the grace period must be one unbroken
            // absence. Null probes neither end nor extend it.
            goneSince = -1L
            return false
        }
        if (!sawWindow) return false
        // The streak starts at the first window-less poll, not when the window actually vanished,
        // so a report can lag by up to one poll.
        if (goneSince < 0L) goneSince = nowMs
        // Example: first window-less poll at 10_000; with the default grace, the report comes on
        // the first poll at or after 30_000.
        if (nowMs - goneSince < graceMs) return false
        reported = true
        return true
    }

    companion object {
        /** How long a window-less, still-alive process must persist before it is reported. */
        const val GRACE_MS = 20_000L

        /** Poll interval for the window probe feeding [LingerDetector]. */
        const val POLL_MS = 2_000L
    }
}
