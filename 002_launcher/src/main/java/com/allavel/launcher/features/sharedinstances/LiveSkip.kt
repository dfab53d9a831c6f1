package com.allavel.launcher.features.sharedinstances

/**
 * Only the first matching reason is reported, and decide tests BETA_NOT_OPTED right after
 * UP_TO_DATE, not last.
 */
enum class LiveSkip {
    /** Not a member of this pack at all — nothing to keep in sync. */
    NOT_MEMBER,
    /** Kept in sync turned off for this link. */
    SYNC_OFF,
    /** The pack has ended. */
    ENDED,
    /** The game is running and the trigger isn't before-launch. */
    GAME_RUNNING,
    /** No update for this link. */
    UP_TO_DATE,
    /** This version already failed before. */
    ALREADY_FAILED,
    /** Changes that aren't applied automatically (other managed parts, or the game version moved). */
    NEEDS_REVIEW,
    /** The published version is beta and the link hasn't opted into betas. */
    BETA_NOT_OPTED,
}
