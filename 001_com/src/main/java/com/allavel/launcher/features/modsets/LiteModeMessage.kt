/*
 * Toggles Lite mode for an instance and builds the notification text from the counts that toggle
 * returns.
 */
package com.allavel.launcher.features.modsets

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

internal fun liteModeMessage(on: Boolean, lite: LiteMode, instance: Instance): UiText = if (on) {
    val state = lite.enable(instance.id)
    UiText.of(ModSetStrings.liteOn, state.disabledMods.size, state.options.size)
} else {
    val u = lite.disable(instance.id)
    // A kept count shows only when above zero.
    if (u.kept > 0) UiText.of(ModSetStrings.liteOffKept, u.enabled, u.restoredOptions, u.kept)
    else UiText.of(ModSetStrings.liteOff, u.enabled, u.restoredOptions)
}
