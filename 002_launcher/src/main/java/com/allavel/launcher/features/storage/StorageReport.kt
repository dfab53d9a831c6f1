package com.allavel.launcher.features.storage

import java.nio.file.Path

/** Resultado de uma varredura: uso por categoria e por instância. */
data class StorageReport(
    val root: Path,
    val categories: List<CategoryUsage>,
    val instances: List<InstanceUsage>,
    val scannedAt: Long,
) {
    /**
     * Only category bytes are summed; per-instance usage is not added on top.
     */
    val total: Long get() = categories.sumOf { it.bytes }
    /**
     * A category missing from the report counts as 0.
     */
    fun bytes(category: StorageCategory): Long =
        categories.firstOrNull { it.category == category }?.bytes ?: 0L
}
