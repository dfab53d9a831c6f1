/*
 * Describes one log or crash-report file found on disk, with its modification time in epoch
 * milliseconds and its size.
 */
package com.allavel.launcher.features.logs

import java.nio.file.Path
import kotlin.io.path.name

data class LogFile(
    val path: Path,
    val kind: Kind,
    val modified: Long,
    val sizeBytes: Long,
) {
    enum class Kind { LOG, ARCHIVED_LOG, CRASH_REPORT }
    val name: String get() = path.name
}
