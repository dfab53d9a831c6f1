package com.allavel.launcher.features.hosting.extras

import java.nio.file.Path

/**
 * This is the same call as geyserJarTask with product "floodgate". The jar goes into folder.
 */
internal suspend fun floodgateJarTask(
    extras: ServerExtras, platform: ExtraPlatform, folder: Path,
): Path =
    extras.geyserJar(product = "floodgate", platform = platform, modsDir = folder)
