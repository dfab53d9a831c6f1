/*
 * Models the update check as idle, in progress, done with the updates it found, or failed with a
 * displayable error.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.i18n.UiText

/** State of the update check. */
internal sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Done(val updates: List<ContentUpdate>) : UpdateState
    data class Failed(val error: UiText) : UpdateState
}
