package com.allavel.launcher.features.collections

/**
 * Result of checking a collection, split into ready and skipped items.
 */
data class CollectionCheck(
    val ready: List<ReadyItem>,
    val skipped: List<SkippedItem>,
)
