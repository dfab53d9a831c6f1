package com.allavel.launcher.features.sharedinstances

/** Outcome of comparing this launcher's synced base against the server manifest. */
enum class VersionGuard {
    /** Server version matches our base: safe. */
    OK,

    /** Server is newer than our base. */
    BEHIND,

    /** Our base is ahead of the server. */
    AHEAD,

    /** Comparison could not be made. */
    UNKNOWN,
}
