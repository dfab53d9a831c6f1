package com.allavel.launcher.features.screenshots

import java.nio.file.Path
import kotlin.io.path.name

/** One file in the instance's screenshots folder. */
data class Screenshot(
    val path: Path,
    val modified: Long,
    val sizeBytes: Long,
) {
    /**
     * Computed from path on each read. A property in the class body is not part of the data
     * class's equals, hashCode or copy.
     */
    val name: String get() = path.name
}
