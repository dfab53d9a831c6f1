package com.allavel.launcher.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The window's width bucket. It picks the shell's navigation (bottom bar, rail or sidebar) and
 * scales the type: [typographyScale] multiplies every text style.
 */
enum class WindowSizeClass(val typographyScale: Float) {
    COMPACT(0.92f),
    MEDIUM(1f),
    EXPANDED(1f),
    ;

    val isCompact: Boolean get() = this == COMPACT

    @JvmName("isCompactClass")
    fun isCompact(): Boolean = isCompact

    companion object {
        /** Under 600 dp is compact, under 840 dp medium, anything wider expanded. */
        fun fromWidth(width: Dp): WindowSizeClass = when {
            width < 600.dp -> COMPACT
            width < 840.dp -> MEDIUM
            else -> EXPANDED
        }
    }
}

/** The size class of the window the composition runs in; LauncherRoot provides it. */
val LocalWindowSizeClass = staticCompositionLocalOf { WindowSizeClass.EXPANDED }
