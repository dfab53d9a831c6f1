package com.allavel.launcher.features.hosting.cloud

import java.nio.file.Path

/**
 * Ein einzelner Upload: Zielangabe auf der Cloud-Seite ([remote]) und lokale Quelldatei ([local]).
 */
data class CloudUpload(val remote: String, val local: Path)
