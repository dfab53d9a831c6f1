/*
 * Bundles a file path, its modified value and its JarMetadata into one comparable record.
 */
package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.JarMetadata
import java.nio.file.Path

data class ModFile(val path: Path, val modified: Long, val meta: JarMetadata) {
    /**
     * Recomputed on each access from only the path's last element, so parent directories are
     * dropped.
     */
    val fileName: String get() = path.fileName.toString()
}
