package com.allavel.launcher.features.storage

/** The dedup groups and the bytes deduplication would reclaim. */
data class DedupPlan(val groups: List<DedupGroup>, val savedBytes: Long) {
    /** How many duplicate files the plan covers (excludes each group's canonical). */
    val files: Int get() = groups.sumOf { it.duplicates.size }
}
