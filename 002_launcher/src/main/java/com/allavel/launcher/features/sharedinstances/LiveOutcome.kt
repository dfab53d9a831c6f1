package com.allavel.launcher.features.sharedinstances

/** What one coordinator check did. */
sealed interface LiveOutcome {
    /**
     * No apply was attempted; [why] holds the first rule in LiveSyncRules.decide that stopped it.
     */
    data class Skipped(val why: LiveSkip) : LiveOutcome
    /** Applied: the version now live, and the restore point protecting it. */
    data class Applied(val from: Int?, val to: Int, val restorePointId: String) : LiveOutcome
    /** A failed apply of [version]; [restored] tells whether the rollback succeeded. */
    data class Failed(val cause: Throwable, val version: Int, val restored: Boolean) : LiveOutcome
}
