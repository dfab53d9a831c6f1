package com.allavel.launcher.features.repair

/** Kinds of problem an instance check can report. */
enum class ProblemKind {
    /**
     * Declaration order sets each kind's ordinal and natural sort order.
     */
    MISSING_GAME_DIR,

    CORRUPT_MOD,

    EMPTY_OPTIONS,

    BROKEN_CONFIG,

    BROKEN_VERSION,

    BROKEN_PACK_MANIFEST,
}
