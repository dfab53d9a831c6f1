package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.local.CreateProgress
import com.allavel.launcher.features.hosting.local.ServerBuild
import java.nio.file.Path

/** Installs the built pack as a local server in hosting. */
internal suspend fun installServerPack(
    services: AppServices,
    packDir: Path,
    build: ServerBuild,
    onProgress: (CreateProgress) -> Unit,
) {
    // Suspends until the hosting install finishes; progress goes straight to the caller's
    // callback.
    services.hosting.local.install(packDir, build, onProgress)
}
