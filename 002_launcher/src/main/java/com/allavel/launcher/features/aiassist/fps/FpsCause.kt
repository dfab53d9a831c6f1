/*
 * Immutable value pairing a cause id and severity with display texts and fixes.
 */
package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.i18n.UiText

data class FpsCause(
    val id: String,
    val severity: FpsSeverity,
    val title: UiText,
    val detail: UiText,
    val fixes: List<FpsFix>,
)
