package com.allavel.launcher.features.storage

/**
 * What a cleanup would do: the [items] it would remove.
 */
data class CleanupPlan(
    val action: CleanupAction,
    val items: List<RemovableItem>,
    /** Items inspected but left untouched, with the reason. */
    val kept: Map<String, KeepReason> = emptyMap(),
    /** Set when a condition forbids the cleanup. */
    val blockedBy: CleanupBlock? = null,
    /** The age threshold in days, if applicable. */
    val olderThanDays: Int? = null,
) {
    /**
     * Recomputed from items on each read; kept entries never count, so an empty list gives 0.
     */
    val bytes: Long get() = items.sumOf { it.bytes }
    /**
     * File counts are summed the same way.
     */
    val files: Int get() = items.sumOf { it.files }
}
