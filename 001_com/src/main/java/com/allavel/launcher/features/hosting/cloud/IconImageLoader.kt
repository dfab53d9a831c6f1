package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.AppServices

import java.nio.file.Path

/** Charge l'icône (PNG) du serveur. */
suspend fun iconImageLoader(services: AppServices, png: Path) = services.images.loadFile(png)
