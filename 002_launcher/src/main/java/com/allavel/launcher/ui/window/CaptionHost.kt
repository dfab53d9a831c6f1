package com.allavel.launcher.ui.window

/**
 * The seam between [WindowsFrame] and whatever is drawn in client space over
 * it.
 */
interface CaptionHost {
    /** The painted bar's current geometry. */
    val geometry: CaptionGeometry

    /** The Maximize button was hit-tested as hovered and/or pressed. */
    fun onMaximizeButton(hover: Boolean, pressed: Boolean)

    /**
     * Called when fullscreen is entered or left; the argument is the new state.
     */
    fun onFullscreenChanged(fullscreen: Boolean)
}
