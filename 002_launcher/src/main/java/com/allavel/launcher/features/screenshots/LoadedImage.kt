package com.allavel.launcher.features.screenshots

import androidx.compose.ui.graphics.ImageBitmap

/** Result of loading an image; [bitmap] is null when there is nothing to show. */
private class LoadedImage(val bitmap: ImageBitmap?)
