package com.allavel.launcher.game.official

/**
 * A one-off message shown after the player hits Play.
 */
sealed interface HandoffNotice {
    /** The client was handed off. */
    data class Opened(
        val instanceName: String,
        val profileName: String,
        val target: HandoffTarget?,
        val launcherWasRunning: Boolean,
    ) : HandoffNotice

    /** Nothing was handed off: the launcher isn't installed yet. */
    data class NotInstalled(
        val missingOverride: String?,
    ) : HandoffNotice
}
