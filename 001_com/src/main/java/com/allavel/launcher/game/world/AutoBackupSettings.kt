package com.allavel.launcher.game.world

import kotlinx.serialization.Serializable

/**
 * Auto-backup policy for one instance.
 */
@Serializable
data class AutoBackupSettings(
    val beforeLaunch: Boolean = false,
    /** Interval in days; 0 disables the interval trigger. */
    val everyDays: Int = 0,
    val beforeUpdates: Boolean = false,
    val keep: Int = DEFAULT_KEEP,
) {

    /** True when any trigger is on. */
    val active: Boolean
        get() = beforeLaunch || everyDays > 0 || beforeUpdates

    /** Clamps values into their allowed ranges. */
    fun normalized(): AutoBackupSettings = copy(
        everyDays = everyDays.coerceIn(0, 365),
        keep = keep.coerceIn(1, MAX_KEEP),
    )

    companion object {
        // Constructor default, so data without a keep value keeps five.
        const val DEFAULT_KEEP: Int = 5
        // normalized() clamps keep into 1..MAX_KEEP, so a stored 80 becomes 50 and 0 becomes 1.
        const val MAX_KEEP: Int = 50
    }
}
