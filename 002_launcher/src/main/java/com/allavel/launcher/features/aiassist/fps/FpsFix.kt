/*
 * Models each checklist change as one case of a sealed interface, so a when over FpsFix can be
 * exhaustive without else.
 */
package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.features.aiassist.crash.ModEntry

/**
 * One concrete change on the fix checklist.
 */
sealed interface FpsFix {
    data class SetOption(val key: String, val value: String) : FpsFix
    data class SetMemory(val maxMb: Int) : FpsFix
    data object TurnOffShaders : FpsFix
    data class DisableMod(val mod: ModEntry) : FpsFix
    data object OpenBoost : FpsFix
}
