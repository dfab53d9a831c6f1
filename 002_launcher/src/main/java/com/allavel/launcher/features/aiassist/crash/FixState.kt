/*
 * Models three states for the fix engine: still running, done with a message, or failed with a
 * message.
 */
package com.allavel.launcher.features.aiassist.crash

import com.allavel.launcher.i18n.UiText

/** Estado del motor de correcciones. */
internal sealed interface FixState {
    data object Running : FixState
    data class Done(val text: UiText) : FixState
    data class Failed(val text: UiText) : FixState
}
