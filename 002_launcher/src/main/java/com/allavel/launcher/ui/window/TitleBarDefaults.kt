package com.allavel.launcher.ui.window

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizing constants shared by the title bar and the window edges.
 */
object TitleBarDefaults {
    /** Default height of the title bar. */
    val Height: Dp = 36.dp
    /** Width of a caption button. */
    val ButtonWidth: Dp = 46.dp
    /** Fixed point height of the mac top strip. Height = this / uiScale. */
    const val MAC_HEIGHT_PT: Float = 28f
    /** Width reserved for the overlaid traffic lights. */
    const val MAC_LIGHTS_PT: Float = 78f
    /** Caption close button red. */
    val CloseRed: Color = Color(0xFFC42B1C)

    /**
     * Effective bar height for [mode]: the [Height] default, except the mac top strip whose height is
     * derived from its fixed-point size and [uiScale] (`MAC_HEIGHT_PT / uiScale`).
     */
    fun height(mode: TitleBarMode, uiScale: Float): Dp =
        if (mode == TitleBarMode.MAC_TRANSPARENT) (MAC_HEIGHT_PT / uiScale).dp else Height
}
