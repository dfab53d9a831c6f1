/*
 * Models an install as idle, working with its progress, or failed with error text.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.UiText

internal sealed interface InstallState {
    data object Idle : InstallState
    data class Working(val progress: CreateProgress) : InstallState
    data class Failed(val error: UiText) : InstallState
}
