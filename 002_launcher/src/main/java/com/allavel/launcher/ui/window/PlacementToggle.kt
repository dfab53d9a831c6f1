package com.allavel.launcher.ui.window

import androidx.compose.ui.window.WindowPlacement

/**
 * How maximize/fullscreen toggling resolves into a target
 * [androidx.compose.ui.window.WindowPlacement].
 *
 * Fullscreen remembers what it came from so leaving it returns to the placement
 * that was entered.
 */
class PlacementToggle {

    /**
     * Null unless fullscreen was entered through this toggle.
     */
    private var beforeFullscreen: WindowPlacement? = null

    fun toggleMaximize(current: WindowPlacement): WindowPlacement =
        when (current) {
            // Maximize does nothing while fullscreen.
            WindowPlacement.Fullscreen -> WindowPlacement.Fullscreen
            WindowPlacement.Maximized -> WindowPlacement.Floating
            WindowPlacement.Floating -> WindowPlacement.Maximized
        }

    fun toggleFullscreen(current: WindowPlacement): WindowPlacement =
        if (current == WindowPlacement.Fullscreen) {
            (beforeFullscreen ?: WindowPlacement.Floating).also { beforeFullscreen = null }
        } else {
            // Maximized, then fullscreen, then back returns to Maximized.
            beforeFullscreen = current
            WindowPlacement.Fullscreen
        }
}
