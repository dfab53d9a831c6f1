/*
 * Groups removable items into four kinds, plus a map from string to the reason an entry is kept.
 */
package com.allavel.launcher.features.storage

data class UnusedPlan(
    val versions: List<RemovableItem> = emptyList(),
    val libraries: List<RemovableItem> = emptyList(),
    val assets: List<RemovableItem> = emptyList(),
    val runtimes: List<RemovableItem> = emptyList(),
    val kept: Map<String, KeepReason> = emptyMap(),
) {
    val all: List<RemovableItem> get() = versions + libraries + assets + runtimes
    /**
     * Recomputed on each access by summing bytes over the items in all four lists; kept entries
     * add nothing.
     */
    val bytes: Long get() = all.sumOf { it.bytes }
}
