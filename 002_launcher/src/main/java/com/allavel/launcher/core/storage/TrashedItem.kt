/*
 * Describes one trashed file, deriving its name and original location.
 */
package com.allavel.launcher.core.storage

import java.nio.file.Path

/** A single trashed item. */
data class TrashedItem(
    val path: Path,
    val category: String,
    val deletedAt: Long,
    val record: TrashRecord?,
) {
    val name: String get() = path.fileName.toString()
    /**
     * Null if the record or original is missing or cannot be parsed.
     */
    val original: Path? get() = record?.original?.let { runCatching { Path.of(it) }.getOrNull() }
}
