package com.allavel.launcher.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Width caps for content blocks on wide screens.
object PageWidth {
    val Reading = 1160.dp
    val Grid = 1900.dp

    fun contentWidth(available: Dp, cap: Dp): Dp = if (available < cap) available else cap
    fun sidePadding(available: Dp, cap: Dp): Dp = (available - contentWidth(available, cap)) / 2
    /**
     * For example, 1400dp available, a 1160dp cap and 150dp padding give a 120dp margin, leaving a
     * 30dp inset.
     */
    fun leadingInset(available: Dp, cap: Dp, padding: Dp): Dp = (padding - sidePadding(available, cap)).coerceAtLeast(0.dp)
}
