package com.allavel.launcher.features.storage

import java.nio.file.Path

/**
 * One deletable unit within a category.
 *
 * @param path the item root.
 * @param files how many files the item holds.
 * @param only when non-null, the sub-paths to delete instead of the whole [path].
 */
data class RemovableItem(val path: Path, val label: String, val bytes: Long, val files: Int = 1, val only: List<Path>? = null)
