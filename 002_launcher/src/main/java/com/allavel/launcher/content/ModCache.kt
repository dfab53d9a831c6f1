package com.allavel.launcher.content

import com.allavel.launcher.core.curseforge.CfMod

/** Petit cache LRU borné des métadonnées de projet. */
class ModCache : LinkedHashMap<Int, Pair<Long, CfMod>>(64, 0.75f, true) {
    /**
     * Access-ordered map: past 256 entries, the least recently used entry is evicted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Pair<Long, CfMod>>?): Boolean = size > 256
}
