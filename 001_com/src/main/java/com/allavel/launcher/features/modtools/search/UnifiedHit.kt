/*
 * Holds one search result from Modrinth, CurseForge or both, with Modrinth preferred for shared
 * fields. Downloads add up across sources, and the update time takes the later of the two.
 */
package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.modrinth.SearchHit

/** A search result: the Modrinth hit and/or the equivalent CurseForge mod. */
data class UnifiedHit(val modrinth: SearchHit? = null, val curseforge: CfMod? = null) {
    /**
     * At least one source must be present, and the !! calls below rely on this.
     */
    init { require(modrinth != null || curseforge != null) }

    /** Stable key — prefers the Modrinth id. */
    val key: String get() = modrinth?.let { "m:${it.projectId}" } ?: "c:${curseforge!!.id}"
    val title: String get() = modrinth?.title ?: curseforge!!.name
    val author: String? get() = modrinth?.author ?: curseforge?.authors?.firstOrNull()?.name
    /**
     * A blank Modrinth description falls back to the CurseForge summary, or to an empty string.
     */
    val description: String get() = modrinth?.description?.takeIf { it.isNotBlank() } ?: curseforge?.summary.orEmpty()
    val iconUrl: String? get() = modrinth?.iconUrl ?: curseforge?.iconUrl
    /**
     * For example, 1000 Modrinth plus 500 CurseForge downloads gives 1500.
     */
    val downloads: Long get() = (modrinth?.downloads ?: 0L) + (curseforge?.downloadCount ?: 0L)
    /**
     * Takes the greater of the non-null epoch values, or null when neither yields one.
     */
    val updated: Long? get() = listOfNotNull(
        UnifiedFeed.epoch(modrinth?.dateModified), UnifiedFeed.epoch(curseforge?.dateModified),
    ).maxOrNull()
    val sources: Set<UnifiedSource>
        get() = buildSet { if (modrinth != null) add(UnifiedSource.MODRINTH); if (curseforge != null) add(UnifiedSource.CURSEFORGE) }
}
