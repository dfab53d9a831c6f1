package com.allavel.launcher.features.hosting.extras

import java.nio.file.Path

/**
 * Fetches the Geyser jar for [platform] into [folder] and returns its path.
 */
internal suspend fun ServerExtras.setCrossplayGeyser(platform: ExtraPlatform, folder: Path) = geyserJar("geyser", platform, folder)
