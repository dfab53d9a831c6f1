package com.allavel.launcher.features.friends

/** Converts session and visibility state into a running flag and reported visibility. */
private class PollGate {
    /**
     * Returns the polling flag and screen-visibility report for one observed state.
     */
    operator fun invoke(
        signedIn: Boolean,
        on: Boolean,
        visible: Boolean,
    ): Pair<Boolean, Boolean> =
        (signedIn && on) to visible
}
