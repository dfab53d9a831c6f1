package com.allavel.launcher.features.storage

/**
 * Space used by one [category] of files.
 */
data class CategoryUsage(val category: StorageCategory, val bytes: Long, val files: Int)
