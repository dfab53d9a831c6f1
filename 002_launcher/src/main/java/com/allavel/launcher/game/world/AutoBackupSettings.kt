package com.allavel.launcher.game.world

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

/**
 * Every default leaves all triggers off, so a fresh instance is inactive; keep only matters once a
 * trigger is on.
 */
@Serializable
data class AutoBackupSettings(
    val beforeLaunch: Boolean = false,
    val everyDays: Int = 0,
    val beforeUpdates: Boolean = false,
    val keep: Int = DEFAULT_KEEP,
) {
    /** Whether any trigger is switched on. Retention alone never makes backups appear. */
    val active: Boolean get() = beforeLaunch || everyDays > 0 || beforeUpdates

    /** Clamps the interval to 0..365 days and the retention count to 1..MAX_KEEP. */
    fun normalized(): AutoBackupSettings = copy(
        everyDays = everyDays.coerceIn(0, 365),
        keep = keep.coerceIn(1, MAX_KEEP),
    )

    companion object {
        const val DEFAULT_KEEP = 5
        // normalized() clamps keep to this ceiling, so 80 becomes 50, and 0 becomes 1.
        const val MAX_KEEP = 50
    }
}
