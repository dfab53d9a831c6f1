/*
 * Enumerates the five states auto-publishing can be in.
 */
package com.allavel.launcher.features.sharedinstances

/** State of auto-publishing. */
enum class AutoPublish {
    IDLE,
    WAITING,
    PUBLISHED,
    GAME_RUNNING,
    FAILED,
}
