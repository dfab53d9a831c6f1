package com.allavel.launcher.features.screenshots

import androidx.compose.ui.graphics.ImageBitmap

/** Result of loading an image; [bitmap] is null when there is nothing to show. */
internal class LoadedImage(val bitmap: ImageBitmap?)
