package com.allavel.launcher.features.hosting.local

import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path

/**
 * iconFile must be non-null; null throws before any load.
 */
internal suspend fun loadSettingsIcon(context: FeatureContext, iconFile: Path?): ImageBitmap? =
    context.services.images.loadFile(iconFile!!)
