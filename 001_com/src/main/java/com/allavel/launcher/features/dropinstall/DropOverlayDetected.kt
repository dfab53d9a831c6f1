package com.allavel.launcher.features.dropinstall

import java.nio.file.Path

/**
 * Detects what is hovering, for the overlay, looking at no more than the first 50
 * paths. A failure yields null.
 */
private fun detectOverlayPaths(paths: List<Path>): List<Detected>? =
    runCatching { DropDetector.detectAll(paths.take(50)) }.getOrNull()
