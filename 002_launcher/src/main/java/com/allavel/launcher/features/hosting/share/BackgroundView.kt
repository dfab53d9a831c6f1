package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.i18n.UiText

/** Snapshot of the background state shown in the UI. */
data class BackgroundView(
    val available: Boolean,
    val on: Boolean = false,
    val installed: Boolean = false,
    val state: String = "not installed",
    val other: Boolean = false,
    val busy: Boolean = false,
    val error: UiText? = null,
)
