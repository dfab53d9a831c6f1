package com.allavel.launcher.core.net

import androidx.compose.ui.graphics.ImageBitmap

/** A decoded image paired with its pixel scale. */
data class CachedImage(val bitmap: ImageBitmap, val scale: Float = 1f)
