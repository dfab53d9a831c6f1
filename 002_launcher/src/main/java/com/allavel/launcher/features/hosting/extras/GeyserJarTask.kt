package com.allavel.launcher.features.hosting.extras

import java.nio.file.Path

/**
 * Geyser and Floodgate share one download call, and only the product name differs.
 */
internal suspend fun geyserJarTask(
    extras: ServerExtras, platform: ExtraPlatform, folder: Path,
): Path =
    extras.geyserJar(product = "geyser", platform = platform, modsDir = folder)
