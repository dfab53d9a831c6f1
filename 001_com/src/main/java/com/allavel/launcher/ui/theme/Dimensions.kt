package com.allavel.launcher.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing steps shared by the screens. */
object Dimensions {
    val spaceS: Dp = 8.dp
    val spaceM: Dp = 12.dp
}
