package com.allavel.launcher.game

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Path

/** Resolved library ready for downloading, classpath and extraction. */
data class ResolvedLibrary(
    val coordinate: MavenCoordinate,
    val file: Path,
    val download: DownloadRequest?,
    /** Role of the library: classpath entry or natives. */
    val kind: Kind,
    /** Extraction exclusions for the natives. */
    val extractExclude: List<String> = emptyList(),
) {
    /**
     * CLASSPATH entries go on the classpath; NATIVES entries are extracted, skipping
     * extractExclude.
     */
    enum class Kind { CLASSPATH, NATIVES }
}
