package com.allavel.launcher.features.library

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object DialogSizing {
    val Margin: Dp = 12.dp
    val TitleBar: Dp = 36.dp
    val MaxHeight: Dp = 1100.dp
    val MinVersionList: Dp = 128.dp

    /**
     * Margin and title bar are reserved at top and bottom: a 900dp window gives 900 − 96 = 804dp,
     * clamped to 200–1100dp.
     */
    fun maxHeight(windowHeight: Dp): Dp =
        (windowHeight - (Margin + TitleBar) * 2).coerceIn(200.dp, MaxHeight)

    fun versionListHeight(
        bodyHeight: Dp,
        otherContent: Dp = 420.dp,
    ): Dp = (bodyHeight - otherContent).coerceIn(MinVersionList, 640.dp)
}
