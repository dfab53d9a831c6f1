/*
 * Each option carries the matching Modrinth and CurseForge sort, read per source.
 */
package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CfSort
import com.allavel.launcher.features.discover.modrinth.SortIndex

/** Orden común — cada fuente traduce su equivalente. */
enum class UnifiedSort(val modrinth: SortIndex, val curseforge: CfSort) {
    /**
     * Relevance maps to CurseForge's popularity order, not a same-named value.
     */
    RELEVANCE(SortIndex.RELEVANCE, CfSort.POPULARITY),
    DOWNLOADS(SortIndex.DOWNLOADS, CfSort.DOWNLOADS),
    UPDATED(SortIndex.UPDATED, CfSort.UPDATED),
}
