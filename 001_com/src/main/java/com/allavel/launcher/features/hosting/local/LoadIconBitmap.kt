package com.allavel.launcher.features.hosting.local

import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Path

/** Charge l'icône d'un serveur via le cache d'images. */
internal suspend fun loadIconBitmap(context: FeatureContext, file: Path?): ImageBitmap? =
    context.services.images.loadFile(file!!)
