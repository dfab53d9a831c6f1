package com.allavel.launcher.features.hosting.local

import androidx.compose.ui.graphics.Color

/**
 * Colors used to render console text, one per kind of line.
 */
data class ConsoleColors(
    val prefix: Color,
    val output: Color,
    val warn: Color,
    val error: Color,
    val command: Color,
    val launcher: Color,
    val match: Color,
)
