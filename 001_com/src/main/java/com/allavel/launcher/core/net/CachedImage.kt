package com.allavel.launcher.core.net

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A decoded [bitmap] plus the scale of the copy it was decoded from.
 */
data class CachedImage(
    val bitmap: ImageBitmap,
    val scale: Float = 1f,
)
