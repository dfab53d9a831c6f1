package com.allavel.launcher.features.hosting.local

import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path

/**
 * A null iconFile (a server with no icon yet) gives no icon.
 */
internal suspend fun loadSettingsIcon(context: FeatureContext, iconFile: Path?): ImageBitmap? =
    iconFile?.let { context.services.images.loadFile(it) }
