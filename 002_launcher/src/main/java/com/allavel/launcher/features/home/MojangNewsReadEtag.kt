package com.allavel.launcher.features.home

import java.nio.file.Files
import java.nio.file.Path

private fun readEtag(
    path: Path,
    etagPath: Path,
): String? {
    // An etag without its cached body is ignored; blank files also yield null.
    if (!Files.exists(path) || !Files.exists(etagPath)) {
        return null
    }
    return Files
        .readString(etagPath)
        .trim()
        .takeIf { it.isNotBlank() }
}
