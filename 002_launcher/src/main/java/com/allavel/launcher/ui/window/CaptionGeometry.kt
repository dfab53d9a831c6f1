package com.allavel.launcher.ui.window

/** The painted bar's regions: the caption, the maximize button and the other controls. */
data class CaptionGeometry(
    val caption: PxRect = PxRect.EMPTY,
    val maximize: PxRect = PxRect.EMPTY,
    val controls: List<PxRect> = emptyList(),
) {
    companion object {
        /**
         * Every region is empty, so nothing is a caption or a control.
         */
        val NONE = CaptionGeometry()
    }
}
