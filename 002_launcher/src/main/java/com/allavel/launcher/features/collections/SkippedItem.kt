package com.allavel.launcher.features.collections

import com.allavel.launcher.i18n.UiText

/** A selected project we couldn't resolve, with the why. */
data class SkippedItem(
    val projectId: String,
    val title: String,
    val why: UiText,
)
