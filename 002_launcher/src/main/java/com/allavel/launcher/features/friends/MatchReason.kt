package com.allavel.launcher.features.friends

/**
 * Why an existing instance was chosen as the join target.
 */
enum class MatchReason {
    /** Sdílená instance. */
    SHARED,

    /** Stejný modpack. */
    MODPACK,

    /** Stejný název. */
    NAME,
}
