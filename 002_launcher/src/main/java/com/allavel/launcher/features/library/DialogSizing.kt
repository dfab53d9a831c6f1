package com.allavel.launcher.features.library

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How tall a modal dialog is allowed to get, and how that splits around the
 * version list.
 *
 * The list gets whatever the surface has left after the other content is taken
 * out, so both sizes are kept together here.
 */
internal object DialogSizing {
    /** The largest surface we will draw. */
    val MaxHeight = 1100.dp

    /** Empty space the surface keeps around itself, above and below. */
    val Margin = 12.dp

    /** Height reserved for the title bar, above and below. */
    val TitleBar = 36.dp

    /**
     * The most height the surface may have in a window of [windowHeight]:
     * the window minus margin and title bar on both sides, between 200 dp and
     * [MaxHeight].
     */
    fun maxHeight(windowHeight: Dp): Dp =
        (windowHeight - (Margin + TitleBar) * 2).coerceIn(200.dp, MaxHeight)

    /**
     * The height of the version list: what is left of [bodyHeight] after
     * [otherContent], between [MinVersionList] and 640 dp.
     */
    fun versionListHeight(bodyHeight: Dp, otherContent: Dp = 420.dp): Dp =
        (bodyHeight - otherContent).coerceIn(MinVersionList, 640.dp)

    /** The least room the version list may have. */
    val MinVersionList = 128.dp
}
