package com.allavel.launcher.features.library

import androidx.compose.ui.unit.dp

/**
 * Uniform card dimensions: a normal [MIN_WIDTH]–[MAX_WIDTH] width range, and a wider
 * [WIDE_MIN_WIDTH]–[WIDE_MAX_WIDTH] range for windows at least [WIDE_FROM] wide.
 */
object LibraryCardSize {
    val MIN_WIDTH = 264.dp
    val MAX_WIDTH = 360.dp
    val HEIGHT = 200.dp

    /** Viewport width from which the wide card sizes apply. */
    val WIDE_FROM = 1400.dp
    /**
     * There is only one HEIGHT, so wide cards keep the normal card height.
     */
    val WIDE_MIN_WIDTH = 320.dp
    val WIDE_MAX_WIDTH = 440.dp
}
