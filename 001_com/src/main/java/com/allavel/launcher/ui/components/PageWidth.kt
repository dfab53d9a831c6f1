package com.allavel.launcher.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Content-width policy for pages: the page never stretches past a cap,
 * and is centered in the viewport.
 */
object PageWidth {
    val Reading: Dp = 1160.dp
    val Grid: Dp = 1900.dp

    /**
     * For example, available 1400 with cap 1160 gives sidePadding 120.
     */
    fun contentWidth(available: Dp, cap: Dp): Dp = if (available < cap) available else cap

    fun sidePadding(available: Dp, cap: Dp): Dp = (available - contentWidth(available, cap)) / 2

    /**
     * Leading spacer for a full-bleed page header: [padding] minus
     * [sidePadding], clamped at 0.
     */
    fun leadingInset(available: Dp, cap: Dp, padding: Dp): Dp =
        (padding - sidePadding(available, cap)).coerceAtLeast(0.dp)
}

/** Fills the width up to [cap] and centres the result in the space it was given. */
fun Modifier.pageWidth(cap: Dp = PageWidth.Reading): Modifier =
    fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = cap).fillMaxWidth()
