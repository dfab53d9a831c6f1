package com.allavel.launcher.features.hosting.extras

import java.nio.file.Path

/**
 * Fetches the Floodgate jar for [platform] into [folder] and returns its path.
 */
internal suspend fun ServerExtras.setCrossplayFloodgate(platform: ExtraPlatform, folder: Path) = geyserJar("floodgate", platform, folder)
