/*
 * Holds a strip tab's title text and its Compose vector icon, both fixed at construction.
 */
package com.allavel.launcher.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

class StripTab(
    val title: String, val icon: ImageVector
)
