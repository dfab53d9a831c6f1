package com.allavel.launcher.features.sharedinstances

/**
 * The player's answer to a version guard.
 */
enum class GuardChoice {
    UPDATE,
    JOIN,
    CANCEL,
}
